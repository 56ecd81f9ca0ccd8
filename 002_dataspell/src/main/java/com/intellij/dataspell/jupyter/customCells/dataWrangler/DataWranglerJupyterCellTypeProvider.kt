/*
 * Pairs the custom DATA_WRANGLER cell type with a fixed header string; both are getters that
 * return constants and keep no state.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

/** Registers the Data Wrangler cell type under the "data_wrangler" header. */
class DataWranglerJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType get() = JupyterCustomCellTypes.DATA_WRANGLER
  override val cellHeader: String get() = "data_wrangler"
}
