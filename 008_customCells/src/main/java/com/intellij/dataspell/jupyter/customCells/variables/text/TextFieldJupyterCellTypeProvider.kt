/*
 * Lets Python analysis treat a text cell as declaring a str variable, supplies its value as
 * display text, and renames it by rewriting metadata through JupyterVariableCellTextProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle.message
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.impl.PyBuiltinCache
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class TextFieldJupyterCellTypeProvider : JupyterVariableCellTypeProvider {
  override val jupyterCellType: JupyterCellType = JUPYTER_CELL_TYPE_TEXT_FIELD
  override val cellHeader = "text"
  override val presentationText: String
    get() = message("action.JupyterAddTextCellBelowAction.text")

  override fun declaredVariable(file: PsiFile, cell: JupyterCell): Pair<String?, PyType?> {
    // Reads the raw JSON name rather than the typed metadata. A missing object or key gives a null
    // name, while the type stays str.
    val textCellVariableName = cell.metadata.getObject(JupyterVariableCellTextProvider.cellHeader)?.getString("python_variable_name")
    return textCellVariableName to PyBuiltinCache.getInstance(file).strType
  }

  override fun valueText(cell: JupyterCell): String? {
    val textCellValue = JupyterVariableCellTextProvider.getMetadata(cell)?.variableValue ?: return null
    // Wraps the value in double quotes unchanged, so the value abc shows as "abc".
    return "\"$textCellValue\""
  }

  override fun renameVariable(cell: JupyterCell, newName: String) {
    val textProvider = JupyterVariableCellTextProvider
    // Keeps the value and takes newName verbatim, without the default-name fallback that the
    // settings popup uses. Cells without metadata are skipped.
    textProvider.getMetadata(cell)?.let { original -> textProvider.setMetadata(cell, original.copy(variableName = newName)) }
  }
}
