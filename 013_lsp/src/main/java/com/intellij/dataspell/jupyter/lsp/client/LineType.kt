package com.intellij.dataspell.jupyter.lsp.client

enum class LineType {
    CODE_HEADER, HEADER,
    CODE,
    OTHER;

    val isPreserved: Boolean
        get() = this == CODE
    val isHeader: Boolean
        get() = this == CODE_HEADER || this == HEADER
    val isNextPreserved: Boolean
        get() = this == CODE || this == CODE_HEADER

    /**
     * A header hands over to its body: a code header is followed by code, any other header by
     * plain text.
     */
    fun next(): LineType {
        return when (this) {
            CODE_HEADER -> CODE
            HEADER -> OTHER
            CODE -> CODE
            OTHER -> OTHER
        }
    }
}
