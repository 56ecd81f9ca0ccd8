package com.intellij.dataspell.jupyter.customCells.variable

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

/**
 * Maps the number field cell type to its header word and the label of the add-number action.
 */
class NumberFieldJupyterCellTypeProvider : JupyterCellTypeProvider {
  override fun getJupyterCellType(): JupyterCellType = JupyterCellType.NUMBER_FIELD

  /**
   * Header word naming this cell type; must stay distinct from the other providers' headers.
   */
  fun getCellHeader(): String = "number"

  fun getPresentationText(): String = JupyterCustomCellsBundle.message("action.JupyterAddNumberCellBelowAction.text")
}
