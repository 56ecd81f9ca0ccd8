// Stand-in for the host IDE's API of package com.intellij.openapi.editor.ex, written from this project's calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.markup.RangeHighlighter

interface RangeMarkerEx {
  val id: Long
}

/** A highlighter of one line in a layer. */
open class RangeHighlighterEx(val line: Int, val layer: Int) : RangeHighlighter
