/*
 * A checkbox tree used when picking tables to add. It hides its root and allows animated icons to
 * play in cell rendering. It draws nodes through a renderer that shares the tree's view options
 * and a DvTreeStructure set up with four layers. A double left click on a CheckedTreeNode flips
 * its check state directly, and the event is still passed on to normal mouse handling.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.explorer.structure.DvMutableViewOptions
import com.intellij.database.explorer.structure.DvTreeLayerDef
import com.intellij.database.explorer.structure.DvTreeStructure
import com.intellij.database.view.DatabaseViewOptions
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import java.awt.event.MouseEvent
import java.util.EnumSet
import javax.swing.SwingUtilities

class AddTablesCheckboxTree(project: Project) : CheckboxTree() {

  val options: DvMutableViewOptions = DatabaseViewOptions(project) as DvMutableViewOptions
  val dv: DvTreeStructure

  init {
    isRootVisible = false
    putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
    addMouseListener(AddTablesTreeMouseAdapter(this, project))
    addMouseMotionListener(AddTablesTreeMouseAdapter(this, project))
    dv = DvTreeStructure(project, options, EnumSet.allOf(DvTreeLayerDef::class.java))
    dv.setupLayers(setOf(DvTreeLayerDef.DVL_MODEL, DvTreeLayerDef.DVL_LAYOUT, DvTreeLayerDef.DVL_TRANSFORM, DvTreeLayerDef.DVL_OPTIMIZE))
    cellRenderer = Renderer(project, options, dv)
  }

  /**
   * Must be assigned before its first read, or Kotlin throws UninitializedPropertyAccessException.
   */
  lateinit var filteringTree: ManageTablesTree

  override fun processMouseEvent(e: MouseEvent) {
    // Single clicks and other buttons skip this branch and reach only the superclass handling.
    if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
      val path = getPathForLocation(e.x, e.y)
      if (path != null) {
        val node = path.lastPathComponent
        if (node is CheckedTreeNode) {
          e.consume()
          node.isChecked = !node.isChecked
          repaint()
        }
      }
    }
    super.processMouseEvent(e)
  }
}
