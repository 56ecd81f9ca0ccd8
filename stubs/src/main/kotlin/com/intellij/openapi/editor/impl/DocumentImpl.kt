// Stand-in for the host IDE's API of package com.intellij.openapi.editor.impl, written from this project's calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.ex.DocumentEx

/** Text in memory; lines are split at '\n' only, so "" has one line and "a\n" has two. */
class DocumentImpl(text: CharSequence, @Suppress("UNUSED_PARAMETER") forUseInNonAWTThread: Boolean = false) : DocumentEx {
  private var content: String = text.toString()
  private var lineStarts: IntArray = starts(content)

  override val text: String get() = content
  val immutableCharSequence: CharSequence get() = content
  override val lineCount: Int get() = lineStarts.size

  override fun setText(text: CharSequence) {
    content = text.toString()
    lineStarts = starts(content)
  }

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    setText(content.substring(0, startOffset) + s + content.substring(endOffset))
  }

  override fun getLineStartOffset(line: Int): Int {
    if (line < 0 || line >= lineStarts.size) throw IndexOutOfBoundsException("Wrong line: $line. Available lines count: ${lineStarts.size}")
    return lineStarts[line]
  }

  override fun getLineEndOffset(line: Int): Int =
    if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else { getLineStartOffset(line); content.length }

  /**
   * Offsets out of range give the nearest line here; the IDE's DocumentImpl throws.
   */
  override fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }.coerceAtLeast(0)

  private fun starts(s: String): IntArray {
    val result = arrayListOf(0)
    s.forEachIndexed { i, c -> if (c == '\n') result.add(i + 1) }
    return result.toIntArray()
  }
}
