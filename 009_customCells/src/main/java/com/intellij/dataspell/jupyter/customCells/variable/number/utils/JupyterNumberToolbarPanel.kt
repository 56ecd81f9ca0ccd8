package com.intellij.dataspell.jupyter.customCells.variable.number.utils

// Default width for numeric text fields in the toolbar
private const val TEXT_WIDTH = 40
