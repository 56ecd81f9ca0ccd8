/*
 * Declares which cell type a provider handles and how it turns such a cell into code, which may be
 * null.
 */
package com.intellij.dataspell.jupyter.customCells.variable.codegen

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal interface JupyterVariableCellProvider {
  fun getCellType(): JupyterCellType
  fun generateCode(cell: JupyterCell): String?
}
