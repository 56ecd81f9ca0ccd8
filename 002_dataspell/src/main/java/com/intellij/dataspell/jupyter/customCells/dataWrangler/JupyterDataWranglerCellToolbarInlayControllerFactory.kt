/*
 * Provides the input view for data wrangler cells. supports accepts only cells whose interval is
 * typed as the data wrangler custom cell type. createComponent wraps a DataWranglerToolbarPanel
 * for that cell in a JupyterNoCodeCellComponent.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.jupyter.data.input.JupyterNoCodeCellComponent
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent

class JupyterDataWranglerCellToolbarInlayControllerFactory : EditorCellInputFactory {
  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    val panel = DataWranglerToolbarPanel(cell.editor, cell)
    return JupyterNoCodeCellComponent(cell, panel)
  }

  override fun supports(cell: EditorCell): Boolean {
    // The cell type is read from the cell's line interval, not from the cell's metadata.
    return JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == JupyterCustomCellTypes.DATA_WRANGLER
  }
}
