/*
 * Ties the factory to JUPYTER_CELL_TYPE_CHECKBOX through the base constructor. Each panel it
 * creates is a toolbar inlay controller for the given editor and cell, tagged with the same cell
 * type.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellInputFactory
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellToolbarInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

internal class JupyterVariableCellCheckboxInputFactory : JupyterVariableCellInputFactory(JUPYTER_CELL_TYPE_CHECKBOX) {
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellToolbarInlayController(editor, cell, JUPYTER_CELL_TYPE_CHECKBOX)
  }
}
