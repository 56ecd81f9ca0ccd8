@file:JvmName("JupyterVariableCellUtilsKt")

package com.intellij.dataspell.jupyter.customCells.variables.api

import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JUPYTER_CELL_TYPE_CHECKBOX
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JUPYTER_CELL_TYPE_DROPDOWN
import com.intellij.dataspell.jupyter.customCells.variables.number.JUPYTER_CELL_TYPE_NUMBER_FIELD
import com.intellij.dataspell.jupyter.customCells.variables.text.JUPYTER_CELL_TYPE_TEXT_FIELD
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Kept separately from the provider registry, so a new variable cell type must be added to both.
 */
private val VARIABLE_CUSTOM_CELL_TYPES: Set<JupyterCellType> = setOf(
  JUPYTER_CELL_TYPE_CHECKBOX,
  JUPYTER_CELL_TYPE_TEXT_FIELD,
  JUPYTER_CELL_TYPE_DROPDOWN,
  JUPYTER_CELL_TYPE_NUMBER_FIELD,
)

fun JupyterCell.isVariableCell() = cellTypeProvider.jupyterCellType in VARIABLE_CUSTOM_CELL_TYPES

/**
 * Same check as for a cell, but on a line interval of the notebook document.
 */
fun NotebookCellLines.Interval.isVariableCell() = JupyterCellLinesProvider.Util.getJupyterCellType(this) in VARIABLE_CUSTOM_CELL_TYPES

/**
 * Metadata key that holds the name of the Python variable a cell declares.
 */
const val PYTHON_VARIABLE_NAME = "python_variable_name"
