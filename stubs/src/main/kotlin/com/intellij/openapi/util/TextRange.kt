// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  operator fun contains(offset: Int) = offset in startOffset until endOffset
  fun shiftLeft(delta: Int) = TextRange(startOffset - delta, endOffset - delta)
  fun substring(text: String) = text.substring(startOffset, endOffset)
}
