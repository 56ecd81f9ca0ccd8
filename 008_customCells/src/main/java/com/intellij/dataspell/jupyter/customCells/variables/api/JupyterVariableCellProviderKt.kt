/*
 * Generates code for a cell through the provider registered for its cell type; a cell of any other
 * type yields null.
 */
@file:JvmName("JupyterVariableCellProviderKt")

package com.intellij.dataspell.jupyter.customCells.variables.api

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

fun JupyterCell.generateCode(): String? {
  val provider = JupyterVariableCellProvider.forCellType(cellTypeProvider.jupyterCellType)
  return provider?.generateCode(this)
}
