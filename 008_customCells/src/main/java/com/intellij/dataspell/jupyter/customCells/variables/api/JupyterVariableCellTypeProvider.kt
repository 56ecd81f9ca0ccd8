/*
 * Extends the cell type provider so it can report the variable a cell declares, as a nullable name
 * and a nullable Python type, report the cell's value text, and rename that variable.
 */
package com.intellij.dataspell.jupyter.customCells.variables.api

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.types.PyType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

interface JupyterVariableCellTypeProvider : JupyterCellTypeProvider {

  fun declaredVariable(file: PsiFile, cell: JupyterCell): Pair<String?, PyType?>
  fun valueText(cell: JupyterCell): String?
  fun renameVariable(cell: JupyterCell, newName: String)
}
