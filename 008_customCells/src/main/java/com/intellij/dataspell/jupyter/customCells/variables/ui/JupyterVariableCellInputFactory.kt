/*
 * Editor cell input factory that handles only cells of the Jupyter cell type given to its
 * constructor. It renders each such cell as a no-code cell component that wraps a panel built by
 * the subclass.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.jupyter.core.jupyter.data.input.JupyterNoCodeCellComponent
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

abstract class JupyterVariableCellInputFactory(private val cellType: JupyterCellType) : EditorCellInputFactory {
  /**
   * Called on every createComponent call, and the panel it returns becomes the body of the no-code
   * cell component.
   */
  protected abstract fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent

  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    val editor = cell.editor
    val panel = createPanel(editor, cell)

    return JupyterNoCodeCellComponent(cell, panel)
  }

  override fun supports(cell: EditorCell): Boolean {
    // The type is read from the cell's interval, so each subclass instance claims cells of exactly
    // one type.
    return JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == cellType
  }
}
