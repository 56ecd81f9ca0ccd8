/*
 * Supplies the number-field entry for JupyterCellTypeProvider: NUMBER_FIELD maps to the header
 * "number", not "number_field", and its label comes from JupyterCustomCellsBundle afresh on each
 * getter call.
 */
package com.intellij.dataspell.jupyter.customCells.variable

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class NumberFieldJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType get() = JupyterCellType.NUMBER_FIELD

  override val cellHeader: String get() = "number"

  override val presentationText: String get() = JupyterCustomCellsBundle.message("action.JupyterAddNumberCellBelowAction.text")
}
