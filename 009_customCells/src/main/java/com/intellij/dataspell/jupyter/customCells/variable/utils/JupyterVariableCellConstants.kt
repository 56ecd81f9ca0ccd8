/*
 * Shared string keys: the header names of the four variable cell kinds and the name for a cell's
 * Python variable.
 */
package com.intellij.dataspell.jupyter.customCells.variable.utils

const val TEXT_FIELD_CELL_HEADER = "text"

const val DROPDOWN_CELL_HEADER = "dropdown"

const val CHECKBOX_CELL_HEADER = "checkbox"

const val NUMBER_FIELD_CELL_HEADER = "number"

const val PYTHON_VARIABLE_NAME = "python_variable_name"
