/*
 * Connects the text-field cell type to the variable-cell input machinery and builds that cell's
 * editor panel.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellInputFactory
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellToolbarInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

class JupyterVariableCellTextInputFactory : JupyterVariableCellInputFactory(JUPYTER_CELL_TYPE_TEXT_FIELD) {
  /**
   * The panel is a toolbar inlay controller keyed by the same cell type that is passed to the
   * superclass.
   */
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellToolbarInlayController(editor, cell, JUPYTER_CELL_TYPE_TEXT_FIELD)
  }
}
