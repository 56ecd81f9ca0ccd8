package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

/**
 * Registers the visualization cell type under the "visualization" header; converting other cells
 * into this type is not offered.
 */
class VisualizationJupyterCellTypeProvider : JupyterCellTypeProvider {
  override fun getJupyterCellType(): JupyterCellType = JupyterCustomCellTypes.VISUALIZATION
  override fun getCellHeader(): String = "visualization"
  override fun getPresentationText(): String = VisualizationCellsBundle.message("action.JupyterAddVisualizationCellAction.text")
  override fun isConvertActionSupported(): Boolean = false
}
