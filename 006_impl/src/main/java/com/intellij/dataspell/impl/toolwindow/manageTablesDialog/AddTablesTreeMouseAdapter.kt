/*
 * Makes clickable text fragments in data source and namespace owner rows behave as links. Hovering
 * a link shows a hand cursor and repaints the row, and clicking it opens the hidden-namespaces
 * popup just below the row. checkMouseOnTheLink is the shared hit test: it clears pathUnderMouse
 * and sets it again only when a link is under the mouse. mouseClicked, mouseMoved and mouseExited
 * all read that value after the hit test runs.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.dataSource.DataSourceUiUtil
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNamespaceOwner
import com.intellij.database.view.DataSourceNode
import com.intellij.openapi.project.Project
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.TreeUtil
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.tree.TreePath

internal class AddTablesTreeMouseAdapter(val tree: JTree, val project: Project) : MouseAdapter() {
    
    companion object {
        /**
         * Shared by every adapter instance. Holds the path of the row whose link is under the
         * mouse, or null when no link is hovered.
         */
        var pathUnderMouse: TreePath? = null
    }

    private fun checkMouseOnTheLink(e: MouseEvent): Boolean {
        // Cleared first so that every early return below leaves no link marked as hovered.
        pathUnderMouse = null

        val path = tree.getPathForLocation(e.getX(), e.getY())
        val node = (path?.lastPathComponent as? CheckedTreeNode)?.userObject

        if (node !is DataSourceNode && node !is BasicNamespaceOwner) {
            return false
        }

        val pathBounds = tree.getPathBounds(path) ?: return false

        val row = tree.getRowForPath(path)
        // The tree's renderer is asked for this row's component so its parts can be measured. The
        // cast fails with ClassCastException if the tree uses a different renderer.
        val cellRenderer = tree.cellRenderer.getTreeCellRendererComponent(tree, path!!.lastPathComponent, false, false, false, row, false)
            as Renderer

        val checkboxWidth = cellRenderer.checkbox.size.width
        // bounds.getSize().width includes the width of both checkbox and text
        val textRenderer = cellRenderer.textRenderer as SimpleColoredComponent

        // Converts the mouse x into an offset within the text. For example, a mouse at x 150, a
        // row starting at x 20 and a checkbox 20 wide give 110. A negative result from
        // findFragmentAt means no fragment is there.
        val fragmentIndex = textRenderer.findFragmentAt(e.getX() - pathBounds.x - checkboxWidth)
        val iterator = if (fragmentIndex < 0) null else textRenderer.iterator(fragmentIndex)

        if (iterator != null && iterator.hasNext()) {
            // Advances onto the found fragment so that textAttributes describes it.
            iterator.next()
            if (iterator.textAttributes.isClickable) {
                pathUnderMouse = path
                return true
            }
        }

        return false
    }

    override fun mouseClicked(e: MouseEvent) {
        val isActionClick = UIUtil.isActionClick(e, MouseEvent.MOUSE_CLICKED)
        if (!isActionClick) return

        if (!checkMouseOnTheLink(e)) return
        val dataSource = TreeUtil.findObjectInPath(pathUnderMouse, DataSourceNode::class.java)?.dataSource
            as? LocalDataSource
        // The target is null when the row's user object is not a BasicElement. The data source
        // comes from the nearest DataSourceNode in the path.
        val target = (pathUnderMouse?.lastPathComponent as? CheckedTreeNode)?.userObject 
            as? BasicElement

        val popup = DataSourceUiUtil.buildHiddenNamespacesPopup(project, dataSource!!, target)

        val bounds = tree.getPathBounds(pathUnderMouse)!!
        // The popup is placed at the mouse's x position, just below the bottom edge of the clicked
        // row.
        val point = RelativePoint(tree, Point(e.getX(), bounds.y + bounds.height))
        popup.show(point)
    }

    override fun mouseMoved(e: MouseEvent) {
        // Captured before the hit test overwrites the shared path, so the previously hovered row
        // can still be repainted.
        val prevPath = pathUnderMouse
        checkMouseOnTheLink(e)
        val path = pathUnderMouse

        if (prevPath == null && path == null) return // not hovered again

        // rectangles union is used because we don't reset previously hovered path
        // but it is still necessary to repaint it
        val oldBounds = prevPath?.let { tree.getPathBounds(it) }
        val newBounds = path?.let { tree.getPathBounds(it) }
        if (oldBounds == null && newBounds == null) return

        tree.cursor = Cursor.getPredefinedCursor(if (path != null) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
        // Repaints only the rows involved: the new link row, the old one, or both rows when the
        // link moves from one row to another.
        val dirty = if (oldBounds == null) newBounds
                    else if (newBounds == null) oldBounds
                    else oldBounds.union(newBounds)
        tree.repaint(dirty)
    }

    /**
     * Restores the default cursor and repaints the last hovered row when the mouse leaves the tree
     * while a link was active.
     */
    override fun mouseExited(e: MouseEvent) {
        if (pathUnderMouse == null) return // ignore any other reasons except hovered path

        tree.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)

        val bounds = tree.getPathBounds(pathUnderMouse)
        if (bounds != null) {
            tree.repaint(bounds)
        }
        pathUnderMouse = null // non-hovered link is not active
    }
}
