/*
 * Input factory for one Jupyter variable-cell type. supports claims a cell when its Jupyter type
 * equals the type passed in, and createComponent wraps the subclass's panel in a no-code cell
 * component.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.jupyter.core.jupyter.data.input.JupyterNoCodeCellComponent
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

abstract class VariableCellToolbarInlayControllerBase(private val cellType: JupyterCellType) : EditorCellInputFactory {
  protected abstract fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent

  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    val editor = cell.editor
    // A new panel is created on each call, using the editor the cell belongs to.
    return JupyterNoCodeCellComponent(cell, createPanel(editor, cell))
  }

  override fun supports(cell: EditorCell): Boolean {
    return JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == cellType
  }
}
