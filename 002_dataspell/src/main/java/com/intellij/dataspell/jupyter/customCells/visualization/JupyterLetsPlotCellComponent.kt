/*
 * Hosts the visualization cell's toolbar controller as a no-code cell component and forwards
 * hover, selection and update events to it.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.data.input.JupyterNoCodeCellComponent
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.notebooks.visualization.ui.EditorCell

class JupyterLetsPlotCellComponent(
  cell: EditorCell,
  private val controller: JupyterLetsPlotCellToolbarInlayController,
) :
  JupyterNoCodeCellComponent(cell, controller) {

  /**
   * Hover and selection changes only trigger a spec comparison, and the toolbar re-renders only
   * when the cell's vega spec differs from the last one rendered.
   */
  init {
    cell.isHovered.afterDistinctChange(this) { controller.rebuildIfNeeded() }
    cell.isSelected.afterDistinctChange(this) { controller.rebuildIfNeeded() }
  }

  override fun updateCustomComponent() {
    controller.rebuildIfNeeded()
  }

}
