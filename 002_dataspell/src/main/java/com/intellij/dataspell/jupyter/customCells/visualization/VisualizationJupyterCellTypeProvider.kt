/*
 * Registers the visualization cell type, giving it the header "visualization" and a localized
 * label reused from the add-visualization-cell action text.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class VisualizationJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType get() = JupyterCustomCellTypes.VISUALIZATION
  override val cellHeader: String get() = "visualization"
  override val presentationText: String get() = VisualizationCellsBundle.message("action.JupyterAddVisualizationCellAction.text")
  /**
   * The convert action is not offered for this cell type.
   */
  override fun isConvertActionSupported(): Boolean = false
}
