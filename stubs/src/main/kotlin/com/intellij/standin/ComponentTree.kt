// Stand-in IDE: prints a Swing component tree as text (trees row by row, tables, lists, buttons) and clicks in it by text.
package com.intellij.standin

import com.intellij.icons.PlaceholderIcon
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.util.ui.ThreeStateCheckBox
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.border.TitledBorder
import javax.swing.tree.TreePath

object ComponentTree {
  private fun label(c: JLabel) = listOfNotNull((c.icon as? PlaceholderIcon)?.let { "<${it.name}>" }, c.text?.ifEmpty { null }).joinToString(" ")

  /** The text a tree shows for a row: its renderer's text, after a checkbox's state. */
  fun rowText(tree: JTree, row: Int): String {
    val path = tree.getPathForRow(row)
    val c = tree.cellRenderer.getTreeCellRendererComponent(tree, path.lastPathComponent, false, tree.isExpanded(row), tree.model.isLeaf(path.lastPathComponent), row, false)
    // Unlike the platform, where a checkbox tree's text renderer is a ColoredTreeCellRenderer (a
    // SimpleColoredComponent, not a JLabel), the text renderer is read here as a JLabel, since
    // label takes one.
    return when (c) {
      is CheckboxTree.CheckboxTreeCellRenderer -> when (c.myCheckbox.state) {
        ThreeStateCheckBox.State.SELECTED -> "[x] "; ThreeStateCheckBox.State.DONT_CARE -> "[-] "; else -> "[ ] "
      } + label(c.textRenderer)
      is JLabel -> label(c)
      else -> path.lastPathComponent.toString()
    }
  }

  fun print(c: Component, indent: String = "") {
    if (!c.isVisible) return
    val line = when (c) {
      is JTree -> {
        com.intellij.util.ui.tree.TreeUtil.expandAll(c)
        for (row in 0 until c.rowCount) println(indent + "  ".repeat(c.getPathForRow(row).pathCount - if (c.isRootVisible) 1 else 2) + "- " + rowText(c, row))
        if (c.rowCount == 0) println("$indent(empty tree)")
        return
      }
      is JTable -> {
        println(indent + (0 until c.columnCount).joinToString(" | ") { c.getColumnName(it) })
        for (r in 0 until c.rowCount) println(indent + (0 until c.columnCount).joinToString(" | ") { c.getValueAt(r, it).toString() })
        return
      }
      is JList<*> -> {
        @Suppress("UNCHECKED_CAST") val list = c as JList<Any?>
        for (i in 0 until list.model.size) {
          val r = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(i), i, false, false)
          println(indent + "* " + if (r is Container) texts(r).joinToString("  ") else r.toString())
        }
        return
      }
      is AbstractButton -> c.text?.ifEmpty { null }?.let { "[${listOfNotNull((c.icon as? PlaceholderIcon)?.let { "<${it.name}>" }, it).joinToString(" ")}]" }
      is JEditorPane -> c.text.replace(Regex("(?s)<head>.*</head>"), "").replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
      is JLabel -> label(c)
      is JComponent -> (c.border as? TitledBorder)?.title?.let { "== $it ==" }
      else -> null
    }
    if (!line.isNullOrEmpty()) println("$indent$line")
    if (c is Container && c !is AbstractButton) c.components.forEach { print(it, indent) }
  }

  private fun texts(c: Component): List<String> = when (c) {
    is JLabel -> listOf(label(c))
    is Container -> c.components.flatMap { texts(it) }
    else -> emptyList()
  }.filter { it.isNotEmpty() }

  private fun all(c: Component): Sequence<Component> = sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap { all(it) } ?: emptySequence())

  /** A row's text without its checkbox and icon. */
  private fun plain(text: String) = text.removePrefix("[x] ").removePrefix("[ ] ").removePrefix("[-] ").replace(Regex("^<[^>]*> "), "")

  /** Selects the tree row with that text (toggling its checkbox; a plain tree's row gets a double click), or presses the button with that text. */
  fun click(root: Component, text: String): Boolean {
    for (c in all(root)) {
      if (c is JTree) for (row in 0 until c.rowCount) {
        val shown = plain(rowText(c, row))
        if (shown == text || shown.substringBefore("  ") == text) {
          val path: TreePath = c.getPathForRow(row)
          c.selectionPath = path
          val node = path.lastPathComponent
          // Only this node's flag flips and nothing else happens, whereas a real click on a
          // platform CheckboxTree goes through its checkbox helper, which can also check or
          // uncheck children and parents and notify the tree's listeners.
          if (node is CheckedTreeNode) node.isChecked = !node.isChecked
          else c.getPathBounds(path)?.let { r ->   // a double click on a plain tree's row
            c.dispatchEvent(java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + r.height / 2, 2, false, java.awt.event.MouseEvent.BUTTON1))
          }
          println("  clicked: $text")
          return true
        }
      }
      if (c is AbstractButton && c.text == text) { c.doClick(); println("  clicked: $text"); return true }
    }
    return false
  }

  /** Selects the tree row whose text (before any grey part) is the given one. */
  fun select(tree: JTree, text: String): Boolean {
    for (row in 0 until tree.rowCount) {
      val shown = plain(rowText(tree, row))
      if (shown == text || shown.substringBefore("  ") == text) { tree.addSelectionRow(row); return true }
    }
    return false
  }
}
