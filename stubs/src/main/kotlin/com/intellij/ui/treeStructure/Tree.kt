// Stand-in for the host IDE's API of package com.intellij.ui.treeStructure, written from this project's calls.
package com.intellij.ui.treeStructure

import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JTree
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreeModel

class StatusText { var text: String = "" }

open class Tree(model: TreeModel) : JTree(model) {
  /**
   * Never painted here, unlike the host's on an empty tree.
   */
  val emptyText = StatusText()
  private var uiRenderer: TreeCellRenderer? = null

  /** As the host's tree UI, the renderer is the tree's own when measured and painted, also one written to JTree's field. */
  private fun takeRenderer() {
    if (uiRenderer !== cellRenderer) { uiRenderer = cellRenderer; firePropertyChange(CELL_RENDERER_PROPERTY, null, cellRenderer) }
  }

  override fun getPreferredSize(): Dimension { takeRenderer(); return super.getPreferredSize() }

  override fun paintComponent(g: Graphics) { takeRenderer(); super.paintComponent(g) }
}
