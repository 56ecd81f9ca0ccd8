// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.Dimension

/** Sizes: the stand-in has no scaling. */
object JBUI {
  @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)
}
