/*
 * Defines the cell type shared by the text cell's factory and providers.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

val JUPYTER_CELL_TYPE_TEXT_FIELD: JupyterCellType = JupyterCellType("TEXT_FIELD")
