/*
 * Describes number cells to the variable-cell type system: the cell type, header and menu label,
 * the variable each cell declares and its value text. Each query reads metadata through the number
 * provider. A cell without metadata gives a null name or value, and renaming it does nothing.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.impl.PyBuiltinCache
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class NumberFieldJupyterCellTypeProvider : JupyterVariableCellTypeProvider {
  override val jupyterCellType: JupyterCellType = JUPYTER_CELL_TYPE_NUMBER_FIELD

  override val cellHeader: String = "number"
  override val presentationText: String get() = VariablesJupyterCellsBundle.message("action.JupyterAddNumberCellBelowAction.text")
  override fun declaredVariable(file: PsiFile, cell: JupyterCell): Pair<String?, PyType> {
    val metadata = JupyterVariableCellNumberProvider.getMetadata(cell)
    // The declared type is always float, even when the stored value is an integer.
    return metadata?.variableName to PyBuiltinCache.getInstance(file).floatType
  }

  override fun valueText(cell: JupyterCell): String? {
    val metadata = JupyterVariableCellNumberProvider.getMetadata(cell)
    return metadata?.variableValue?.toString()
  }

  override fun renameVariable(cell: JupyterCell, newName: String) {
    val metadata = JupyterVariableCellNumberProvider.getMetadata(cell) ?: return
    JupyterVariableCellNumberProvider.setMetadata(cell, metadata.copy(variableName = newName))
  }
}
