/*
 * Lets the user drag tree rows that are resolved files out of the data tree. Dragging is allowed
 * only over FileUi.Resolved rows. The drag carries the file's path wrapped as a java.io.File
 * inside a DataSpellDataToolwindowDragNDropBean.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDDragStartBean
import com.intellij.ide.dnd.DnDSource
import com.intellij.ide.dnd.aware.DnDAwareTree
import com.intellij.openapi.util.Pair
import java.awt.Image
import java.awt.Point
import java.io.File

class DataSpellDataTreeDnDSource(private val tree: DataSpellDataTree) : DnDSource {
  override fun canStartDragging(action: DnDAction, dragOrigin: Point): Boolean {
    val treePath = tree.getPathForLocation(dragOrigin.x, dragOrigin.y)
    return treePath != null && treePath.lastPathComponent is FileUi.Resolved
  }

  override fun startDragging(action: DnDAction, dragOrigin: Point): DnDDragStartBean {
    val treePath = when (val lastPathComponent = tree.getPathForLocation(dragOrigin.x, dragOrigin.y)?.lastPathComponent) {
      is FileUi.Resolved -> lastPathComponent.file
      else -> null
    }
    return when (treePath) {
      // Covers the case where the row under the cursor changed between canStartDragging and this
      // call; the bean then carries an empty string instead of a file list.
      null -> DnDDragStartBean("")
      else -> DnDDragStartBean(DataSpellDataToolwindowDragNDropBean(listOf(File(treePath.path))))
    }
  }

  override fun createDraggedImage(action: DnDAction?, dragOrigin: Point?, bean: DnDDragStartBean): Pair<Image, Point>? =
    dragOrigin?.let {
      tree.getPathForLocation(it.x, it.y)?.let { treePath ->
        val dragImage = DnDAwareTree.getDragImage(tree, treePath, dragOrigin)
        // The image is anchored at offset (0, 0) rather than at the offset DnDAwareTree computes.
        // The result is null when there is no origin point or no row under it.
        Pair(dragImage.first, Point(0, 0))
      }
    }
}
