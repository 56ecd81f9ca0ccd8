// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls: sizes, borders,
// fonts and colours of the stand-in's one light look.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
    @JvmStatic fun empty(all: Int): Border = BorderFactory.createEmptyBorder(all, all, all, all)
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
    @JvmStatic fun emptyLeft(left: Int): Border = BorderFactory.createEmptyBorder(0, left, 0, 0)
    @JvmStatic fun emptyRight(right: Int): Border = BorderFactory.createEmptyBorder(0, 0, 0, right)
    @JvmStatic fun customLine(color: Color, thickness: Int): Border = BorderFactory.createLineBorder(color, thickness)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }

  object CurrentTheme {
    object Editor {
      @JvmField val BORDER_COLOR: Color = Color(0xD0D0D0)
    }
  }
}

object UIUtil {
  @JvmStatic fun getLabelForeground(): Color = Color(0x1F1F1F)
  @JvmStatic fun getLabelInfoForeground(): Color = Color(0x6C707E)
  @JvmStatic fun getLabelDisabledForeground(): Color = Color(0x8C8C8C)

  @JvmStatic fun setNotOpaqueRecursively(component: java.awt.Component) {
    (component as? javax.swing.JComponent)?.isOpaque = false
    (component as? java.awt.Container)?.components?.forEach { setNotOpaqueRecursively(it) }
  }

  @JvmStatic fun isActionClick(e: java.awt.event.MouseEvent, effectiveEventId: Int): Boolean = e.id == effectiveEventId && javax.swing.SwingUtilities.isLeftMouseButton(e)
}

object JBFont {
  @JvmStatic fun small(): Font = (UIManager.getFont("Label.font") ?: Font(Font.SANS_SERIF, Font.PLAIN, 13)).deriveFont(11f)
}

object StartupUiUtil {
  /** The stand-in's look is light. */
  @JvmStatic val isDarkTheme: Boolean get() = false
}
