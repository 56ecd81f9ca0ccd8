// Stand-in for the host IDE's API of package com.intellij.ui.scale, written from this project's calls.
package com.intellij.ui.scale

import java.awt.Component

/** The stand-in's screen is not scaled. */
object JBUIScale {
  @JvmStatic fun sysScale(component: Component? = null): Float = 1f
  @JvmStatic fun scale(i: Int): Int = i
}
