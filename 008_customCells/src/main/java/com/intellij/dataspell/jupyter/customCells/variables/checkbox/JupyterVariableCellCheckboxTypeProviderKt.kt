/*
 * Holds the CHECKBOX cell type that the provider, the input factory and the type provider share.
 */
@file:JvmName("JupyterVariableCellCheckboxTypeProviderKt")

package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

val JUPYTER_CELL_TYPE_CHECKBOX = JupyterCellType("CHECKBOX")
