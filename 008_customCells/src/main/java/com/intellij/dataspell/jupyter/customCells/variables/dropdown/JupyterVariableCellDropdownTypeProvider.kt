/*
 * Exposes dropdown cells to the shared variable-cell machinery through their cell type, header and
 * action label. It also reports the declared variable and its value text, and renames the
 * variable. All of this reads or writes the metadata kept by JupyterVariableCellDropdownProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterVariableCellDropdownTypeProvider : JupyterVariableCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JUPYTER_CELL_TYPE_DROPDOWN

  override val cellHeader: String
    get() = "dropdown"

  override val presentationText: String
    get() = VariablesJupyterCellsBundle.message("action.JupyterAddDropdownCellBelowAction.text")

  override fun declaredVariable(file: PsiFile, cell: JupyterCell): Pair<String?, PyType?> {
    val metadata = JupyterVariableCellDropdownProvider.getMetadata(cell)
    // Only the name is reported, never a Python type, and a cell without metadata gives null for
    // both.
    return metadata?.variableName to null
  }

  override fun valueText(cell: JupyterCell): String? {
    val metadata = JupyterVariableCellDropdownProvider.getMetadata(cell) ?: return null
    // Shows the stored values in list form, e.g. [red] for a single selection.
    return metadata.variableValue.toString()
  }

  override fun renameVariable(cell: JupyterCell, newName: String) {
    // Does nothing for a cell without metadata, and changes only the name.
    JupyterVariableCellDropdownProvider.getMetadata(cell)?.let { currentMetadata ->
      JupyterVariableCellDropdownProvider.setMetadata(cell, currentMetadata.copy(variableName = newName))
    }
  }
}
