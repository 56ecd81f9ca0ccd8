package com.intellij.dataspell.jupyter.lsp.client

/**
 * A place in a text: zero-based line and character, as LSP counts them.
 */
data class Position(val line: Int, val character: Int)

/**
 * The text between two places; edits compare ranges by value.
 */
data class Range(val start: Position, val end: Position)
