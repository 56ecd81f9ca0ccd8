/*
 * Delegates code generation to the provider registered for the cell's type, and returns null when
 * no provider is registered.
 */
package com.intellij.dataspell.jupyter.customCells.variable.codegen

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

internal fun JupyterCell.generateCode(): String? =
  JupyterVariableCellProviderRegistry.getProvider(cellTypeProvider.getJupyterCellType())?.generateCode(this)
