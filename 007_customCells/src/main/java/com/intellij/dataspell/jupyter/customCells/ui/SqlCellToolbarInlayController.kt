/*
 * Ties a cell's toolbar panel to an inlay that manages itself, shown above the cell, with a gutter
 * marker at the notebook's cell background layer. The panel UI reaches the inlay through
 * inlayController. That lambda names inlayController before the property is assigned, so it must
 * only run after construction has finished. Disposing this controller also disposes the inlay
 * controller, and rebuild requests go straight to it.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookCellToolbarGutterLineMarkerRenderer
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookLineMarkerRenderer
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.common.NotebookCellSelfInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposer

class SqlCellToolbarInlayController(
  val editorCell: EditorCell,
) : SelfManagedCellController {

  private val editor: EditorImpl = editorCell.editor
  val panelUI: JupyterCellToolbarPanelUI = JupyterCellToolbarPanelUI(editor) { inlayController.inlay }
  private val panel: JupyterCellToolbarPanel = JupyterCellToolbarPanel(editorCell, panelUI)

  val inlayController: NotebookCellSelfInlayController = object : NotebookCellSelfInlayController(editorCell, panel) {
    override val gutterHighlighterLayer: Int = NotebookUtil.getNotebookAppearance(editor).cellBackgroundHighlightLayer

    override val showAbove: Boolean = true

    override val inlayPriority: Int = NotebookUtil.getNotebookAppearance(editor).cellToolbarInlayPriority

    // The renderer receives the highlighter and the inlay's id. The id is read through a cast to
    // RangeMarkerEx, which throws if the inlay is not one.
    override fun createLineMarkerRender(createdHighlighter: RangeHighlighterEx): NotebookLineMarkerRenderer {
      createdHighlighter as RangeHighlighter
      return NotebookCellToolbarGutterLineMarkerRenderer(createdHighlighter, (inlay as RangeMarkerEx).id)
    }
  }

  init {
    Disposer.register(this, inlayController)
  }

  override fun checkAndRebuildInlays() {
    inlayController.checkAndRebuildInlays()
  }
}
