// Stand-in for the host IDE's API of package com.intellij.ui, written from this project's calls.
package com.intellij.ui

import java.awt.Component
import java.awt.Point

/** A hint shown under a component: the stand-in prints it (each time: it keeps no count of earlier showings). */
class GotItTooltip(val id: String, val text: String) {
  private var header = ""

  fun withHeader(header: String) = apply { this.header = header }
  fun withShowCount(count: Int) = this

  /**
   * pointProvider goes unused, and nothing is shown on screen.
   */
  fun show(component: Component, pointProvider: (Component) -> Point) = println("tooltip: $header: $text")

  companion object {
    @JvmField val BOTTOM_MIDDLE: (Component) -> Point = { Point(it.width / 2, it.height) }
  }
}
