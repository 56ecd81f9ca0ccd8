/*
 * Builds the toolbar panel shown above a visualization cell from that notebook cell's
 * visualization metadata. render finds the notebook cell by the editor cell's ordinal, records its
 * vega spec and rebuilds the panel's children from scratch. rebuildIfNeeded repeats the lookup and
 * re-renders only when the spec has changed. The toolbar always holds the input-variable-name
 * popup. With a non-empty spec it adds the column and plot-type info actions; otherwise it adds a
 * row of links for building the chart.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.visualization.actions.OpenAiChatAction
import com.intellij.dataspell.jupyter.customCells.visualization.actions.VisualizationColumnsInfoAction
import com.intellij.dataspell.jupyter.customCells.visualization.actions.VisualizationPlotTypeInfoAction
import com.intellij.dataspell.jupyter.customCells.visualization.actions.openChartEditorForVisualizationCell
import com.intellij.ide.DataManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JLabel

class JupyterLetsPlotCellToolbarInlayController(private val editor: Editor, val cell: EditorCell) :
  NonOpaquePanel(BorderLayout()) {
  /**
   * Spec from the last completed render, null until one happens or when the cell had none; both
   * the change check and the choice of toolbar variant read it.
   */
  private var lastRenderedSpec: String? = null

  init {
    render()
  }

  fun rebuildIfNeeded() {
    // A missing interval falls back to ordinal -1, and any null along this chain gives a null
    // newSpec, which counts as a change whenever a spec was recorded before.
    val newSpec = editor.getNotebookFileOrNull()?.notebook?.getCellOrNull(
      cell.intervalOrNull?.ordinal ?: -1
    )?.let { it.getVisualizationMetadataOrDefault() }?.vegaSpec

    if (newSpec != lastRenderedSpec) {
      render()
    }
  }

  private fun render() {
    // A missing notebook file, notebook or cell returns before anything is cleared, so the
    // previous toolbar and lastRenderedSpec stay in place.
    val notebookFile = editor.getNotebookFileOrNull() ?: return
    val notebook = notebookFile.notebook ?: return
    val notebookCell = notebook.getCellOrNull(cell.intervalOrNull?.ordinal ?: -1) ?: return
    val cellMetadata = notebookCell.getVisualizationMetadataOrDefault()
    // Stored before addToolbar runs because addToolbar branches on this field, not on its
    // arguments.
    lastRenderedSpec = cellMetadata.vegaSpec
    // Old children are removed so repeated renders don't stack toolbars; revalidate and repaint
    // then lay out and draw the new ones.
    removeAll()
    addToolbar(notebook, notebookCell)
    revalidate()
    repaint()
  }

  private fun addToolbar(notebook: JupyterNotebook, notebookCell: JupyterCell) {
    val inputVariableName = JupyterVisualizationInputVariableName(notebookCell, notebook.language)
    val actions = mutableListOf<AnAction>(
      JupyterVisualizationInputNamePopup(editor, cell, inputVariableName, JupyterVisualizationInputVariableName.nameGenerator)
    )
    // For example, a null or empty spec leaves only the name popup, while any non-empty spec
    // yields three actions.
    if (!lastRenderedSpec.isNullOrEmpty()) {
      actions.add(VisualizationColumnsInfoAction(notebookCell))
      actions.add(VisualizationPlotTypeInfoAction(notebookCell))
    }
    val toolbar = ActionManager.getInstance().createActionToolbar(
      "EditorTab",
      DefaultActionGroup(actions),
      true
    )
    toolbar.component.isOpaque = false
    toolbar.component.border = null
    // Actions resolve their data context from the editor content rather than from the toolbar
    // itself.
    toolbar.targetComponent = editor.contentComponent
    add(toolbar.component, BorderLayout.NORTH)

    // Without a rendered spec, offer links to build the chart
    if (lastRenderedSpec.isNullOrEmpty()) {
      // The horizontal gap is scaled for screen density while the vertical gap stays a raw 4
      // pixels.
      val panel = NonOpaquePanel(FlowLayout(FlowLayout.LEFT, JBUIScale.scale(4), 4))
      panel.border = JBUI.Borders.empty(4, 0)

      // The links need a project to reach the service; without one the empty panel is still added.
      val project = editor.project
      if (project != null) {
        run {
          // The labelled run lets a missing OpenAiChatAction extension skip only this link while
          // the label and chart link below are still added.
          val action = OpenAiChatAction.EP.extensionList.firstOrNull() ?: return@run
          panel.add(ActionLink(VisualizationCellsBundle.message("action.VisualizationCellAi.text")) {
            val coroutineScope = project.service<VisualizationCellService>().coroutineScope
            // The link click is not an action event, so a synthetic event is built from the
            // toolbar component's data context.
            val event = AnActionEvent.createEvent(
              DataManager.getInstance().getDataContext(toolbar.component),
              Presentation(),
              "unknown",
              ActionUiKind.NONE,
              null
            )

            action.perform(
              event,
              coroutineScope,
              toolbar.component
            )
          })
        }

        panel.add(JLabel(VisualizationCellsBundle.message("action.link.text")))
        panel.add(ActionLink(VisualizationCellsBundle.message("action.link.open.chat")) {
          // The chart editor opens inside the project service's coroutine scope, launched rather
          // than run inline in the click handler.
          val coroutineScope = project.service<VisualizationCellService>().coroutineScope
          coroutineScope.launch {
            openChartEditorForVisualizationCell(project, editor, notebookCell)
          }
        })
      }
      add(panel, BorderLayout.CENTER)
    }
  }
}
