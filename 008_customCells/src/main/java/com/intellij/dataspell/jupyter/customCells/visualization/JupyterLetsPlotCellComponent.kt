/*
 * Hooks a no-code cell's hover and selection changes to its toolbar controller's conditional
 * rebuild.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.data.input.JupyterNoCodeCellComponent
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.notebooks.visualization.ui.EditorCell

class JupyterLetsPlotCellComponent(
  cell: EditorCell,
  component: JupyterLetsPlotCellToolbarInlayController,
) : JupyterNoCodeCellComponent(cell, component) {

  init {
    cell.isHovered.afterDistinctChange(this) {
      // The controller itself skips the rebuild unless the cell's stored Vega spec has changed.
      component.rebuildIfNeeded(cell.editor)
    }

    cell.isSelected.afterDistinctChange(this) {
      component.rebuildIfNeeded(cell.editor)
    }
  }
}
