// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)

  object Borders {
    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border = BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
    @JvmStatic fun emptyRight(offset: Int): Border = BorderFactory.createEmptyBorder(0, 0, 0, offset)
  }
}

object UIUtil {
  @JvmStatic fun getLabelForeground(): Color = Color(0x1E1E1E)
  @JvmStatic fun getLabelDisabledForeground(): Color = Color(0x6E6E6E)
}
