package com.intellij.dataspell.jupyter.customCells

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** The cell types this plug-in adds. */
object JupyterCustomCellTypes {
  /**
   * The string identifies the type, so each value here must stay distinct.
   */
  val VISUALIZATION = JupyterCellType("VISUALIZATION")
  val DATA_WRANGLER = JupyterCellType("DATA_WRANGLER")
}
