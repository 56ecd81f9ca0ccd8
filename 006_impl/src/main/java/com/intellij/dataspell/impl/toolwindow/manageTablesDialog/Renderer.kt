/*
 * Renders each row of the add-tables checkbox tree. A row's user object, either a BasicNode or a
 * TableInfo, is resolved to a database node, and DbNodeDescriptor fills in its presentation, which
 * is then copied into the text renderer. Schema rows also show their child count, and TableInfo
 * rows with isAlreadyAdded get a grayed label. The checkbox state is worked out recursively from
 * the tree's search model.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.view.DbNodeDescriptor
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeStructure
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.ThreeStateCheckBox

import javax.swing.JTree

internal class Renderer(
  private val project: Project,
  private val options: DvMutableViewOptions,
  private val dv: DvTreeStructure,
) : CheckboxTree.CheckboxTreeCellRenderer(true, false) {
  /**
   * This one PresentationData is reused and refilled for every row.
   */
  val presentation: PresentationData = PresentationData()

  private fun getPresentationInner(node: BasicNode, treeNode: CheckedTreeNode): PresentationData {
    // The CheckedTreeNode under the mouse is passed on so the hovered row can render differently.
    // It is null when no such node is under the pointer.
    val componentUnderMouse = (AddTablesTreeMouseAdapter.pathUnderMouse?.lastPathComponent as? CheckedTreeNode)?.userObject as? BasicNode
    DbNodeDescriptor.updatePresentation(presentation, node, project, options, dv, componentUnderMouse, true, true)
    if (node is BasicElement && DbImplUtilCore.isSchema(node.metaObject.kind)) {
      // For example, a schema with 3 child rows gets a grayed "3" appended.
      val count = treeNode.getChildCount()
      presentation.addText(count.toString(), SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
    }
    return presentation
  }

  override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
    // Throws IllegalStateException for any row value that is not a CheckedTreeNode.
    check(value is CheckedTreeNode)

    val obj = value.userObject
    val node: BasicNode = when (obj) {
      is BasicNode -> obj
      is TableInfo -> obj.basicElement
      else -> error("UnexpectedValue = $obj")
    }
    val presentation = getPresentationInner(node, value)
    presentation.coloredText.forEach {
      textRenderer.append(it.text, it.attributes)
    }
    textRenderer.icon = presentation.getIcon(false)
    if (obj is TableInfo && obj.isAlreadyAdded) {
      textRenderer.append("  ", SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
      textRenderer.append(
        DataSpellImplBundle.message("select.tables.attached"),
        SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
    }
    // The cast fails if this renderer is used on a tree other than AddTablesCheckboxTree.
    myCheckbox.state = getCheckboxState(tree as AddTablesCheckboxTree, value)
  }

  // A node with children is DONT_CARE when its children disagree, otherwise takes their common state
  private fun getCheckboxState(tree: AddTablesCheckboxTree, node: CheckedTreeNode): ThreeStateCheckBox.State {
    val ownStatus = if (node.isChecked) ThreeStateCheckBox.State.SELECTED else ThreeStateCheckBox.State.NOT_SELECTED
    val children = tree.filteringTree.searchModel.getChildren(node.userObject)
    // A node with no children in the search model uses its own isChecked flag.
    if (!children.any()) return ownStatus
    var result: ThreeStateCheckBox.State? = null
    for (child in children) {
      // A child with no cached node counts as having the parent's own state. For example, children
      // SELECTED and NOT_SELECTED give DONT_CARE, while two SELECTED children give SELECTED.
      val childNode = tree.filteringTree.searchModel.getCachedNode(child) as CheckedTreeNode?
      val childStatus = if (childNode != null) getCheckboxState(tree, childNode) else ownStatus
      if (childStatus == ThreeStateCheckBox.State.DONT_CARE) return ThreeStateCheckBox.State.DONT_CARE
      if (result == null) {
        result = childStatus
      }
      else if (result !== childStatus) {
        return ThreeStateCheckBox.State.DONT_CARE
      }
    }
    return result ?: ownStatus
  }
}
