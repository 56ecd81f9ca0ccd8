/*
 * Classifies notebook-derived lines and says which type follows each one: a code header is
 * followed by code, and a plain header by other text.
 */
package com.intellij.dataspell.jupyter.lsp.client

enum class LineType {
    CODE_HEADER, HEADER,
    CODE,
    OTHER;

    fun isPreserved(): Boolean = this == CODE
    fun isHeader(): Boolean = this == CODE_HEADER || this == HEADER
    fun isNextPreserved(): Boolean = this == CODE || this == CODE_HEADER

    fun next(): LineType {
        return when (this) {
            CODE_HEADER -> CODE
            HEADER -> OTHER
            CODE -> CODE
            OTHER -> OTHER
        }
    }
}
