/*
 * Builds the inlay above a visualization cell. It holds a toolbar row at the top and, in the
 * center, either a plot viewer fed the cell's Vega spec or an AI chat link. The constructor and
 * rebuildIfNeeded both read the notebook cell at the EditorCell's ordinal. Each then calls
 * addPopup, which also adds the chat link, before buildLetsPlotPanel. The last spec used is kept
 * so that a rebuild happens only after it changes.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.visualization.actions.OpenAiChatAction
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotEDAViewer
import com.intellij.ide.DataManager
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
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
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import javax.swing.JComponent

class JupyterLetsPlotCellToolbarInlayController(private val editor: Editor,
                                                val cell: EditorCell
) : NonOpaquePanel(BorderLayout()) {
  private var currentViewer: LetsPlotEDAViewer? = null
  /**
   * Spec from the last build. Null means the cell had no spec, and a change from or to null still
   * counts as a change.
   */
  private var prevMetadata: String? = null

  init {
    val notebook = getNotebookFile(editor).notebook
    // The notebook cell is found by the editor cell's ordinal, so that index must match the
    // notebook's cell list.
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    prevMetadata = getVisualizationMetadataOrDefault(notebookCell).vegaSpec
    addPopup(notebook, notebookCell)
    buildLetsPlotPanel()?.let { add(it, BorderLayout.CENTER) }
  }

  // Rebuilds the panel only when the stored Vega spec has changed
  fun rebuildIfNeeded(editor: Editor) {
    val notebook = getNotebookFile(editor).notebook
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    // For example, if hover toggles but the spec string is unchanged, this returns early and the
    // current UI is kept.
    if (getVisualizationMetadataOrDefault(notebookCell).vegaSpec == prevMetadata)
      return
    prevMetadata = getVisualizationMetadataOrDefault(notebookCell).vegaSpec
    // Children are re-added in the constructor's order, so the toolbar stays north and a viewer,
    // added last, takes the BorderLayout center over the chat link.
    removeAll()
    addPopup(notebook, notebookCell)
    buildLetsPlotPanel()?.let { add(it, BorderLayout.CENTER) }
    revalidate()
    repaint()
  }

  fun buildLetsPlotPanel(): JComponent? {
    val notebook = getNotebookFile(editor).notebook
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    val vegaSpec = getVisualizationMetadataOrDefault(notebookCell).vegaSpec
    // With no spec there is no viewer, so the chat link panel stays in the center and
    // currentViewer keeps its old value.
    if (vegaSpec == null) return null
    val viewer = LetsPlotEDAViewer(cell, LetsPlotEDAViewer.PresentationMode.VISUALIZATION_CELL)
    currentViewer = viewer
    viewer.setJsonStringSpecification(vegaSpec)
    return viewer
  }

  private fun addPopup(notebook: JupyterNotebook,
                       notebookCell: JupyterCell) {
    val inputVariableName = JupyterVisualizationInputVariableName(notebookCell, notebook.language)
    // The input-name popup comes first, followed by the children of the registered
    // VisualizationCellToolbar group; the cast requires that id to be a DefaultActionGroup.
    val actions = mutableListOf<AnAction>(JupyterVisualizationInputNamePopup(editor, cell, inputVariableName, JupyterVisualizationInputVariableName.nameGenerator))
    ((ActionManager.getInstance().getAction("VisualizationCellToolbar") as DefaultActionGroup).getChildren(ActionManager.getInstance())).let {
      actions.addAll(it)
    }
    val toolbar = ActionManager.getInstance().createActionToolbar("EditorTab", DefaultActionGroup(actions), true)
    toolbar.component.isOpaque = false
    toolbar.component.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    toolbar.component.border = null
    // Targeting the editor's content component gives the toolbar actions the editor's data
    // context.
    toolbar.targetComponent = editor.contentComponent
    add(toolbar.component, BorderLayout.NORTH)
    addChatLink(toolbar)
  }

  private fun addChatLink(toolbar: ActionToolbar) {
    val panel = NonOpaquePanel(FlowLayout(FlowLayout.LEFT, JBUIScale.scale(4), 4))
    panel.border = JBUI.Borders.empty(4, 0)
    val project = editor.project
    if (project != null) {
      // Only the first registered chat factory is used; with no project or no factory the panel is
      // added empty.
      val actionFactory = OpenAiChatAction.EP.extensionList.firstOrNull()
      if (actionFactory != null) {
        panel.add(ActionLink(actionFactory.name) {
          val anActionEvent = createActionEvent(it, toolbar.component)
          actionFactory.perform(anActionEvent, project.service<VisualizationCellService>().getCoroutineScope(), toolbar.component)
        })
      }
    }
    add(panel, BorderLayout.CENTER)
  }

  private fun createActionEvent(actionEvent: ActionEvent, component: JComponent): AnActionEvent {
    val dataContext = DataManager.getInstance().getDataContext(component)
    // The event gets a fresh Presentation and the place "unknown", and it carries an input event
    // only when the Swing source is one.
    return AnActionEvent.createEvent(
      dataContext, Presentation(),
      "unknown",
      ActionUiKind.NONE, actionEvent.source as? InputEvent)
  }

}
