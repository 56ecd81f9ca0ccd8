/*
 * Registers the dropdown cell type with the variable-cell input machinery, so that each such cell
 * in the editor gets a JupyterVariableCellToolbarInlayController created for that editor and cell
 * with the dropdown type.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellInputFactory
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellToolbarInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

class JupyterVariableCellDropdownInputFactory : JupyterVariableCellInputFactory(JUPYTER_CELL_TYPE_DROPDOWN) {
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent =
    JupyterVariableCellToolbarInlayController(editor, cell, JUPYTER_CELL_TYPE_DROPDOWN)
}
