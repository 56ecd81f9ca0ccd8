// Stand-in for the host IDE's API of package com.intellij.ui (coloured text and its renderers), written from this project's calls.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants
import javax.swing.tree.TreeCellRenderer

class SimpleTextAttributes(val style: Int, val fgColor: Color?, val isClickable: Boolean = false) {
  companion object {
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(0, null)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(0, Color.RED)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(0, Color.GRAY)
    /**
     * In this stub the small grey style has style 0, the same as the plain grey one, whereas
     * IntelliJ's uses the smaller font style.
     */
    @JvmField val GRAYED_SMALL_ATTRIBUTES = SimpleTextAttributes(0, Color.GRAY)
  }
}

class ColoredFragment(val text: String, val attributes: SimpleTextAttributes)

/** Text in fragments, each with its attributes; shown as a label with the fragments' text. */
open class SimpleColoredComponent : JLabel() {
  val fragments = mutableListOf<ColoredFragment>()

  fun append(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
    fragments.add(ColoredFragment(text, attributes))
    // Grey text shows apart from the text before it.
    setText(fragments.fold("") { acc, f -> if (f.attributes.fgColor == Color.GRAY && acc.isNotEmpty() && !acc.endsWith(" ") && !f.text.startsWith(" ")) "$acc ${f.text}" else acc + f.text })
    // The label has one foreground colour, taken from the first fragment only, whereas IntelliJ's
    // component paints each fragment in its own colour.
    if (attributes.fgColor != null && fragments.size == 1) foreground = attributes.fgColor
  }

  fun clear() {
    fragments.clear()
    setText("")
    icon = null
    foreground = Color.BLACK
  }

  fun setTextAlign(align: Int) { horizontalAlignment = if (align == SwingConstants.CENTER) CENTER else LEADING }

  /** The fragment at the x offset, by the width of the text before it; -1 if none. */
  fun findFragmentAt(x: Int): Int {
    val metrics = getFontMetrics(font ?: return -1)
    var left = (icon?.iconWidth ?: 0) + iconTextGap
    fragments.forEachIndexed { i, f -> left += metrics.stringWidth(f.text); if (x < left) return i }
    return -1
  }

  inner class ColoredIterator(private var index: Int) {
    lateinit var textAttributes: SimpleTextAttributes
    fun hasNext() = index < fragments.size
    fun next(): String = fragments[index++].also { textAttributes = it.attributes }.text
  }

  fun iterator(index: Int) = ColoredIterator(index)
}

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
  abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)

  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    clear()
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    return this
  }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  abstract fun customizeCellRenderer(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    clear()
    customizeCellRenderer(list, value, index, isSelected, cellHasFocus)
    return this
  }
}
