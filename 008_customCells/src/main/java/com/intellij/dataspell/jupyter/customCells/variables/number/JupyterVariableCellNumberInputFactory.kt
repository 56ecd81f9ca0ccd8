/*
 * Makes the input panel for number cells by passing the number cell type to the base factory and
 * returning a toolbar inlay controller bound to the given editor and cell.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellInputFactory
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellToolbarInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

class JupyterVariableCellNumberInputFactory
  : JupyterVariableCellInputFactory(JUPYTER_CELL_TYPE_NUMBER_FIELD) {
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellToolbarInlayController(editor, cell, JUPYTER_CELL_TYPE_NUMBER_FIELD)
  }
}
