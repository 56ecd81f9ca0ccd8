/*
 * Recognises the four variable custom cell types, from a JupyterCell's type provider or from a
 * line interval through JupyterCellLinesProvider, with both checks using one shared set.
 */
package com.intellij.dataspell.jupyter.customCells.variable.utils

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Adding or removing a type here changes both checks below.
 */
private val VARIABLE_CUSTOM_CELL_TYPES = setOf(
  JupyterCellType.CHECKBOX,
  JupyterCellType.TEXT_FIELD,
  JupyterCellType.DROPDOWN,
  JupyterCellType.NUMBER_FIELD
)

fun JupyterCell.isVariableCell() =
  VARIABLE_CUSTOM_CELL_TYPES.contains(this.cellTypeProvider.jupyterCellType)

fun NotebookCellLines.Interval.isVariableCell() = VARIABLE_CUSTOM_CELL_TYPES.contains(JupyterCellLinesProvider.Util.getJupyterCellType(this))
