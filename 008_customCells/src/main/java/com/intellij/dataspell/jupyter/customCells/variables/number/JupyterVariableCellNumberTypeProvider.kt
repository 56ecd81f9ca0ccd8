/*
 * Defines the one cell type shared by all number cell classes.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

val JUPYTER_CELL_TYPE_NUMBER_FIELD = JupyterCellType("NUMBER_FIELD")
