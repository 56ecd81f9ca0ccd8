/*
 * Supplies the text-field entry for JupyterCellTypeProvider, mapping TEXT_FIELD to the header
 * "text"; all three getters recompute on access, with the label fetched from
 * JupyterCustomCellsBundle.
 */
package com.intellij.dataspell.jupyter.customCells.variable

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class TextFieldJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType get() = JupyterCellType.TEXT_FIELD

  override val cellHeader: String get() = "text"

  override val presentationText: String get() = JupyterCustomCellsBundle.message("action.JupyterAddTextCellBelowAction.text")
}
