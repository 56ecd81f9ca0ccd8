/*
 * Sizes and paints the toolbar panel. Its width is at least the editor's visible width, and its
 * height is at least the notebook's cell toolbar height. Each paint first keeps the inlay
 * renderer's bounds equal to the inlay's bounds, then fills the background with the code-cell
 * colour. The inlay comes from a supplier that may return null, and painting then does nothing.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import javax.swing.plaf.PanelUI
import kotlin.math.max

class JupyterCellToolbarPanelUI(
  private val editor: EditorImpl,
  val inlayProvider: () -> Inlay<*>?,
): PanelUI() {

  override fun getPreferredSize(c: JComponent): Dimension {
    val preferredSize = super.getPreferredSize(c)
    val appearance = NotebookUtil.getNotebookAppearance(editor)
    return Dimension(
      max(preferredSize?.width ?: 0, editor.scrollingModel.visibleArea.width),
      max(preferredSize?.height ?: 0, appearance.cellToolbarTotalHeight)
    )
  }

  override fun paint(g: Graphics, c: JComponent) {
    val inlay = inlayProvider() ?: return
    val bounds = inlay.bounds ?: return
    val container = inlay.renderer as? Container ?: return

    // Comparing first means the bounds are only set when they differ.
    if (container.bounds != bounds) {
      container.bounds = bounds
    }

    // Painting happens on a copy, so the colour change stays off the caller's Graphics, and the
    // copy is disposed in finally.
    val g2d = g.create() as Graphics2D
    try {
      val appearance = NotebookUtil.getNotebookAppearance(editor)

      g2d.color = appearance.codeCellBackgroundColor.get()
      g2d.fillRect(
          0,
          0,
          editor.component.width,
          c.height
      )
    } finally {
      g2d.dispose()
    }
  }
}
