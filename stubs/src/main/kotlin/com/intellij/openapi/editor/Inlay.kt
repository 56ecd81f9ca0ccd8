// Stand-in for the host IDE's API of package com.intellij.openapi.editor, written from this project's calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.ex.RangeMarkerEx
import java.awt.Rectangle
import java.util.concurrent.atomic.AtomicLong

/** A component shown between the lines of an editor, at [line]. */
class Inlay<T>(val renderer: T, val line: Int, val showAbove: Boolean, val priority: Int) : RangeMarkerEx {
  override val id: Long = ids.incrementAndGet()
  val bounds: Rectangle? get() = (renderer as? java.awt.Component)?.bounds

  companion object {
    private val ids = AtomicLong()
  }
}
