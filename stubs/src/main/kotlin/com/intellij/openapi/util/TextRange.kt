// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
