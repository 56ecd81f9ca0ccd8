// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.border.Border

object JBUI {
  @JvmStatic fun scale(value: Int): Int = value

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun emptyRight(right: Int): Border = BorderFactory.createEmptyBorder(0, 0, 0, right)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }

  object CurrentTheme {
    object Editor { @JvmField val BORDER_COLOR: Color = Color.LIGHT_GRAY }
  }
}

/** A checkbox with a third, "don't care" state for a parent whose children differ. */
class ThreeStateCheckBox : JCheckBox() {
  enum class State { SELECTED, NOT_SELECTED, DONT_CARE }

  var state: State = State.NOT_SELECTED
    set(value) { field = value; isSelected = value == State.SELECTED }
}

object UIUtil {
  @JvmStatic fun setNotOpaqueRecursively(component: java.awt.Component) {
    (component as? JComponent)?.isOpaque = false
    (component as? Container)?.components?.forEach { setNotOpaqueRecursively(it) }
  }

  @JvmStatic fun isActionClick(e: MouseEvent, effectiveEventId: Int): Boolean = e.id == effectiveEventId && SwingUtilities.isLeftMouseButton(e)
}
