// Stand-in for the host IDE's API of package com.intellij.ide.util.treeView, written from this project's calls.
package com.intellij.ide.util.treeView

import javax.swing.JTree

/** The expanded rows of a tree, by the text of their paths, to expand again after the model changed. */
class TreeState private constructor(private val expanded: Set<String>) {
  fun applyTo(tree: JTree) {
    var row = 0
    while (row < tree.rowCount) {
      if (tree.getPathForRow(row).toString() in expanded) tree.expandRow(row)
      row++
    }
  }

  companion object {
    /**
     * This stub ignores both flags and never keeps the selection, unlike the IDE's TreeState,
     * which can save and restore it.
     */
    @JvmStatic fun createOn(tree: JTree, persistExpanded: Boolean, persistSelected: Boolean, a: Boolean = false): TreeState =
      TreeState((0 until tree.rowCount).filter { tree.isExpanded(it) }.map { tree.getPathForRow(it).toString() }.toSet())
  }
}
