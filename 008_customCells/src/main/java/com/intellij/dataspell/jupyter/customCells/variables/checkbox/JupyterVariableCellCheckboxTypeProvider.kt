/*
 * Describes the checkbox cell type to the variable-cell machinery: its header, its action text and
 * the variable it declares. Name, value text and renames all read or write the same provider
 * metadata that generateCode uses.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.impl.PyBuiltinCache
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterVariableCellCheckboxTypeProvider : JupyterVariableCellTypeProvider {
  override val jupyterCellType: JupyterCellType get() = JUPYTER_CELL_TYPE_CHECKBOX

  override val cellHeader: String get() = "checkbox"

  override val presentationText: String get() = VariablesJupyterCellsBundle.message("action.JupyterAddCheckboxCellBelowAction.text")

  /**
   * The type is always the builtin bool for this file. The name is null when the cell has no
   * metadata, and it is returned even when it is not a valid identifier.
   */
  override fun declaredVariable(file: PsiFile, cell: JupyterCell): Pair<String?, PyType?> {
    val metadata = JupyterVariableCellCheckboxProvider.getMetadata(cell)
    val name = metadata?.variableName
    val type = PyBuiltinCache.getInstance(file).boolType
    return name to type
  }

  override fun valueText(cell: JupyterCell): String? {
    val metadata = JupyterVariableCellCheckboxProvider.getMetadata(cell) ?: return null
    // Uses the same True/False spelling that generateCode emits.
    return if (metadata.variableValue) "True" else "False"
  }

  /**
   * Renames without checking the new name. A cell without metadata is left unchanged.
   */
  override fun renameVariable(cell: JupyterCell, newName: String) {
    JupyterVariableCellCheckboxProvider.getMetadata(cell)?.let { metadata ->
      JupyterVariableCellCheckboxProvider.setMetadata(cell, metadata.copy(variableName = newName))
    }
  }
}
