// Stand-in for the host IDE's API of package com.intellij.util.ui.tree, written from this project's calls.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object TreeUtil {
  /** Expands the rows down to the given depth below the root. */
  @JvmStatic fun expand(tree: JTree, levels: Int) {
    var row = 0
    while (row < tree.rowCount) {
      val path = tree.getPathForRow(row)
      if (path.pathCount - (if (tree.isRootVisible) 1 else 2) < levels) tree.expandRow(row)
      row++
    }
  }

  @JvmStatic fun expandAll(tree: JTree) {
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  /** The first object of the class on the path, looking into tree nodes' user objects. */
  @JvmStatic fun <T> findObjectInPath(path: TreePath?, cls: Class<T>): T? =
    path?.path?.map { (it as? DefaultMutableTreeNode)?.userObject ?: it }?.lastOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}
