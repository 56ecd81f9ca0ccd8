/*
 * A checkbox tree with a hidden root whose cells are drawn by Renderer, which shares this tree's
 * options and DvTreeStructure. Two AddTablesTreeMouseAdapter instances are attached for link
 * clicks and link hover. A double left click on a checkable row flips its checkbox.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.view.DatabaseViewOptions
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeLayerDef
import com.intellij.database.view.structure.DvTreeStructure
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import java.awt.event.MouseEvent
import java.util.EnumSet
import javax.swing.SwingUtilities

internal class AddTablesCheckboxTree(project: Project) : CheckboxTree() {
    val options: DvMutableViewOptions = DatabaseViewOptions(project) as DvMutableViewOptions
    val dv: DvTreeStructure
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filteringTree: ManageTablesTree

    init {
        isRootVisible = false
        putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
        // The click and hover adapters are separate instances, but they see the same hovered link
        // because pathUnderMouse lives in the adapter's companion.
        addMouseListener(AddTablesTreeMouseAdapter(this, project))
        addMouseMotionListener(AddTablesTreeMouseAdapter(this, project))

        // The structure is built with every layer definition, then set up with only the model,
        // layout, transform and optimize layers.
        dv = DvTreeStructure(project, options, EnumSet.allOf(DvTreeLayerDef::class.java))
        dv.setupLayers(setOf(DvTreeLayerDef.DVL_MODEL, DvTreeLayerDef.DVL_LAYOUT, DvTreeLayerDef.DVL_TRANSFORM,
                             DvTreeLayerDef.DVL_OPTIMIZE))

        cellRenderer = Renderer(project, options, dv)
    }

    /**
     * A double left click on a CheckedTreeNode row toggles its checkbox and consumes the event
     * before passing it on to the superclass. Clicks elsewhere, or on other node types, go
     * straight to the superclass.
     */
    protected override fun processMouseEvent(e: MouseEvent) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
            // Returns null when the point is below or outside every row, so no node is toggled.
            val path = getPathForLocation(e.getX(), e.getY())
            if (path != null) {
                val node = path.getLastPathComponent()
                if (node is CheckedTreeNode) {
                    e.consume()
                    node.isChecked = !node.isChecked
                    this.repaint()
                }
            }
        }
        super.processMouseEvent(e)
    }
}
