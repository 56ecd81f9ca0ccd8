// Stand-in for the host IDE's API of package com.intellij.ui (checkbox and filtering trees, panes, popups), written from this project's calls.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ThreeStateCheckBox
import java.awt.BorderLayout
import java.awt.Component
import java.util.IdentityHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer

open class CheckedTreeNode(userObject: Any?) : DefaultMutableTreeNode(userObject) {
  var isChecked = true
}

/**
 * Clicking a node's checkbox does nothing in this stub, whereas IntelliJ's CheckboxTree toggles
 * the node's checked state.
 */
open class CheckboxTree : Tree(DefaultTreeModel(CheckedTreeNode(null))) {
  /** A checkbox, then the node's coloured text. */
  open class CheckboxTreeCellRenderer(opaque: Boolean, usePartialStatusForParentNodes: Boolean) : JPanel(BorderLayout()), TreeCellRenderer {
    val myCheckbox = ThreeStateCheckBox()
    val textRenderer = object : ColoredTreeCellRenderer() {
      override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {}
    }
    val checkbox: ThreeStateCheckBox get() = myCheckbox

    init {
      add(myCheckbox, BorderLayout.WEST)
      add(textRenderer, BorderLayout.CENTER)
    }

    open fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {}

    override fun getTreeCellRendererComponent(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
      textRenderer.clear()
      // The usePartialStatusForParentNodes argument is ignored here, so a node shows only selected
      // or not selected, never the partial state IntelliJ gives a parent whose children are mixed.
      myCheckbox.state = if ((value as? CheckedTreeNode)?.isChecked == true) ThreeStateCheckBox.State.SELECTED else ThreeStateCheckBox.State.NOT_SELECTED
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
      return this
    }
  }
}

class SearchTextField : JPanel(BorderLayout()) {
  val textEditor = JTextField()
  init { add(textEditor) }
}

/** A tree of nodes made from objects: each object's children come from getChildren, its node from createNode. */
abstract class FilteringTree<N : DefaultMutableTreeNode, U : Any>(val tree: JTree, val root: N) {
  val component: JComponent get() = tree

  inner class SearchModel {
    private val nodes: MutableMap<Any, N> = if (useIdentityHashing()) IdentityHashMap() else HashMap()

    fun getCachedNode(obj: Any?): N? = obj?.let { nodes[it] }

    @Suppress("UNCHECKED_CAST")
    fun getChildren(obj: Any?): Iterable<U> = getCachedNode(obj)?.children()?.toList().orEmpty().map { (it as DefaultMutableTreeNode).userObject as U }

    /** Rebuilds the nodes from the objects; a node made before for an equal object is kept with its state. */
    @Suppress("UNCHECKED_CAST")
    fun updateStructure() {
      val old = HashMap<Any, N>(nodes)
      nodes.clear()
      fun build(node: N, obj: U) {
        nodes[obj] = node
        node.removeAllChildren()
        for (child in this@FilteringTree.getChildren(obj)) {
          val childNode = old[child] ?: createNode(child)
          node.add(childNode)
          build(childNode, child)
        }
      }
      build(root, root.userObject as U)
      tree.model = DefaultTreeModel(root)
    }
  }

  val searchModel = SearchModel()

  abstract fun getChildren(obj: U): Iterable<U>
  abstract fun createNode(obj: U): N
  abstract fun getNodeClass(): Class<out N>
  open fun getText(obj: U?): String? = obj?.toString()
  open fun useIdentityHashing(): Boolean = true
  open fun installSearchField(): SearchTextField = SearchTextField()
}

class OnePixelSplitter(vertical: Boolean, proportion: Float) : JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  var firstComponent: JComponent?
    get() = getLeftComponent() as JComponent?
    set(value) { setLeftComponent(value) }
  var secondComponent: JComponent?
    get() = getRightComponent() as JComponent?
    set(value) { setRightComponent(value) }

  init { resizeWeight = proportion.toDouble() }
}

object SideBorder {
  const val NONE = 0
}

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component, border: Int): JScrollPane = JScrollPane(view)
}

object PopupHandler {
  /** The context menu of the component: the group registered under groupId, shown at place. */
  @JvmStatic fun installPopupMenu(component: JComponent, groupId: String, place: String) {
    // This stub shows no menu: it only stores the group id and place as a client property, whereas
    // IntelliJ's PopupHandler adds a mouse listener that opens the group's popup.
    component.putClientProperty("popupMenu", groupId to place)
    (ActionManager.getInstance().getAction(groupId) as? ActionGroup)
  }
}

object AnimatedIcon {
  const val ANIMATION_IN_RENDERER_ALLOWED = "ANIMATION_IN_RENDERER_ALLOWED"
}
