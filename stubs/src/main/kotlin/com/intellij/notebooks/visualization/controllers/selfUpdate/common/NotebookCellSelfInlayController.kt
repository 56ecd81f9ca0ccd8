// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.controllers.selfUpdate.common, written from this project's calls.
package com.intellij.notebooks.visualization.controllers.selfUpdate.common

import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import javax.swing.JComponent

/** Shows [component] in an inlay above (or below) the cell, with a gutter marker beside it. */
abstract class NotebookCellSelfInlayController(val editorCell: EditorCell, val component: JComponent) : Disposable {
  abstract val gutterHighlighterLayer: Int
  abstract val showAbove: Boolean
  abstract val inlayPriority: Int
  var inlay: Inlay<*>? = null
    private set
  var lineMarkerRenderer: NotebookLineMarkerRenderer? = null
    private set

  abstract fun createLineMarkerRender(createdHighlighter: RangeHighlighterEx): NotebookLineMarkerRenderer

  fun checkAndRebuildInlays() {
    if (inlay != null) return
    inlay = Inlay(component, editorCell.interval.lines.first, showAbove, inlayPriority).also { editorCell.editor.inlays.add(it) }
    lineMarkerRenderer = createLineMarkerRender(RangeHighlighterEx(editorCell.interval.lines.first, gutterHighlighterLayer))
  }

  override fun dispose() {
    inlay?.let { editorCell.editor.inlays.remove(it) }
    inlay = null
  }
}
