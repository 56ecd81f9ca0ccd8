// Stand-in for the host IDE's API of package com.intellij.ui.scale, written from this project's calls.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(value: Int): Int = value
}
