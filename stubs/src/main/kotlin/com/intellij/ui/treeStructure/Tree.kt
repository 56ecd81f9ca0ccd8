// Stand-in for the host IDE's API of package com.intellij.ui.treeStructure, written from this project's calls.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

class StatusText { var text: String = "" }

open class Tree(model: TreeModel) : JTree(model) {
  val emptyText = StatusText()
}
