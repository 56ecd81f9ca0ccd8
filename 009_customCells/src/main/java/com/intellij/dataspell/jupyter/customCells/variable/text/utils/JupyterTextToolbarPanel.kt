package com.intellij.dataspell.jupyter.customCells.variable.text.utils

/**
 * Same width as the columns value set on the text field in the toolbar panel.
 */
private const val TEXT_WIDTH = 50 // Default column width for text field
