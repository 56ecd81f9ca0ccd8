/*
 * Supplies the input for dropdown variable cells: the base class claims cells typed DROPDOWN, and
 * createPanel builds a toolbar controller for that same type.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterVariableCellDropdownToolbarInlayController : VariableCellToolbarInlayControllerBase(JupyterCellType.DROPDOWN) {
  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellToolbarInlayController(editor, cell, JupyterCellType.DROPDOWN)
  }
}
