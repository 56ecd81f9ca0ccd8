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

/**
 * Accepts a letter, letter-number or underscore first, then adds digits, combining marks and
 * connector punctuation. Taken from the older variable cell family, whose dropdown provider is not
 * built; the code generators refuse a name that does not match.
 */
internal val PYTHON_IDENTIFIER = Regex("[\\p{L}\\p{Nl}_][\\p{L}\\p{Nl}\\p{Nd}\\p{Mn}\\p{Mc}\\p{Pc}]*")

// Renders a value as a double-quoted Python string literal
internal fun String.toPythonStringLiteral(): String = buildString {
  append('"')
  for (c in this@toPythonStringLiteral) {
    when (c) {
      '\\' -> append("\\\\")
      '"' -> append("\\\"")
      '\n' -> append("\\n")
      '\r' -> append("\\r")
      '\t' -> append("\\t")
      else -> if (c < ' ' || c == '\u007f') append("\\x%02x".format(c.code)) else append(c)
    }
  }
  append('"')
}
