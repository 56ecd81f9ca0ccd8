// Stand-in for the host IDE's API of package com.intellij.ide.dnd.aware, written from this project's calls.
package com.intellij.ide.dnd.aware

import com.intellij.openapi.util.Pair
import java.awt.Image
import java.awt.Point
import java.awt.image.BufferedImage
import javax.swing.JTree
import javax.swing.tree.TreePath

object DnDAwareTree {
  /** The image of the row being dragged. */
  @JvmStatic fun getDragImage(tree: JTree, path: TreePath, dragOrigin: Point): Pair<Image, Point> {
    val bounds = tree.getPathBounds(path)
    val image = BufferedImage(maxOf(bounds?.width ?: 1, 1), maxOf(bounds?.height ?: 1, 1), BufferedImage.TYPE_INT_ARGB)
    // A blank image, not the row as the IDE draws it.
    return Pair(image, Point(0, 0))
  }
}
