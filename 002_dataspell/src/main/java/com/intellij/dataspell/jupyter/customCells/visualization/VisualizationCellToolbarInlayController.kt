/*
 * Plugs visualization cells into the notebook editor's cell-input factory. supports() accepts only
 * intervals whose Jupyter cell type is VISUALIZATION, and for those cells createComponent() builds
 * a JupyterLetsPlotCellComponent paired with a JupyterLetsPlotCellToolbarInlayController for the
 * same cell.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent

/**
 * Controls lifecycle of letsplot toolbar inlay in Jupyter cell
 */
class VisualizationCellToolbarInlayController : EditorCellInputFactory {
  /**
   * A new controller is created for every component, from the cell's editor and the cell itself.
   */
  override fun createComponent(cell: EditorCell): EditorCellViewComponent =
    JupyterLetsPlotCellComponent(
      cell,
      JupyterLetsPlotCellToolbarInlayController(cell.editor, cell)
    )

  /**
   * The type is read from the cell's line interval, not from the notebook model.
   */
  override fun supports(cell: EditorCell): Boolean =
    JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == JupyterCustomCellTypes.VISUALIZATION
}
