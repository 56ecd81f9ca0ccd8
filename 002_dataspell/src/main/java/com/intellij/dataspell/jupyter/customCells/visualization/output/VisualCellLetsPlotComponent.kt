/*
 * Shows a visualization cell's chart as a Swing panel, with a right-aligned toolbar on top and a
 * plot viewer in the centre. The owner must call initialize before buildLetsPlotPanel.
 * buildLetsPlotPanel finds the cell through the data key's interval and reads the Vega spec from
 * that cell's visualization metadata. Backgrounds come from the notebook editor colour, and a
 * listener on editor colour changes recolours the panel, its toolbar tree and the viewer.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.output

import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotEDAViewer
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout

import javax.swing.JPanel

class VisualCellLetsPlotComponent : JPanel(BorderLayout()), Disposable {
  /**
   * Both fields stay null until buildLetsPlotPanel gets past all its early returns, and
   * updateTheme skips them while they are null.
   */
  private var toolbarPanel: JPanel? = null
  private var plotViewer: LetsPlotEDAViewer? = null
  /**
   * Reading this lateinit property before initialize throws, so buildLetsPlotPanel and the
   * factory's match check depend on initialize having run.
   */
  lateinit var dataKey: VisualCellOutputDataKey
    private set

  init {
    border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1)
    background = notebookCellBackground()
    subscribeToThemeChanges()
  }

  fun initialize(dataKey: VisualCellOutputDataKey) {
    this.dataKey = dataKey
  }

  override fun dispose() {
    Disposer.dispose(this)
  }

  /**
   * Passing this to connect ends the subscription when this component is disposed.
   */
  private fun subscribeToThemeChanges() {
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(EditorColorsManager.TOPIC, EditorColorsListener { scheme -> updateTheme(scheme) })
  }

  /**
   * Recomputes the colour from the global scheme and reapplies it to the panel, the toolbar tree
   * and the viewer. The border is rebuilt so it takes the theme's current border colour.
   */
  private fun updateTheme(scheme: EditorColorsScheme) {
    val bg = notebookCellBackground()
    background = bg
    border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1)
    toolbarPanel?.let { updateComponentBackground(it, bg) }
    plotViewer?.background = bg
  }

  /**
   * Walks nested panels depth first. Only panels and text buttons receive the colour, and any
   * other component type is left unchanged.
   */
  private fun updateComponentBackground(component: Component, color: Color) {
    when (component) {
      is JPanel -> {
        component.background = color
        component.components.forEach { updateComponentBackground(it, color) }
      }
      is ActionButtonWithText ->
        component.background = color
      else -> {}
    }
  }

  /**
   * If the notebook file, notebook, interval or spec is missing, the method returns early. The
   * panel is then left with only its border and background.
   */
  fun buildLetsPlotPanel(editor: Editor) {
    val notebookFile = editor.getNotebookFileOrNull() ?: return
    val notebook = notebookFile.notebook ?: return

    val interval = dataKey.interval.get() ?: return

    // The interval's ordinal serves as the cell's index in the notebook.
    val notebookCell = notebook.getCell(interval.ordinal)
    val visualMetadata = notebookCell.getVisualizationMetadataOrDefault()
    val vegaSpecContent = visualMetadata.vegaSpec ?: return

    toolbarPanel = createToolbarPanel(editor)
    plotViewer = createPlotViewer(vegaSpecContent)

    add(toolbarPanel, BorderLayout.NORTH)
    add(plotViewer, BorderLayout.CENTER)
  }

  private fun createToolbarPanel(editor: Editor): JPanel {
    val panel = NonOpaquePanel(BorderLayout())
    panel.background = notebookCellBackground()
    panel.add(createToolbarWrapper(editor), BorderLayout.EAST)
    return panel
  }

  private fun createToolbarWrapper(editor: Editor): JPanel {
    val panel = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0))
    panel.background = notebookCellBackground()
    addChartEditorButton(panel)
    addVisualizationToolbarActions(panel, editor)
    return panel
  }

  private fun addChartEditorButton(panel: JPanel) {
    val originalAction = ActionManager.getInstance().getAction("ChartEditorVisualizationCellAction") ?: return
    // Cloning keeps the text fallback from changing the action's shared template presentation.
    val presentation = originalAction.templatePresentation.clone()
    if (presentation.text.isNullOrEmpty()) {
      presentation.text = VisualizationCellsBundle.message("action.ChartEditorVisualizationCellAction.text")
    }
    val button = ActionButtonWithText(
      originalAction,
      presentation,
      "EditorTab",
      ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
    )
    button.background = notebookCellBackground()
    panel.add(button)
  }

  private fun addVisualizationToolbarActions(panel: JPanel, editor: Editor) {
    // If the action is missing or is not an ActionGroup, no toolbar actions are added.
    val toolbarGroup = ActionManager.getInstance().getAction("VisualizationCellToolbar") as? ActionGroup ?: return
    val toolbar = ActionManager.getInstance().createActionToolbar("EditorTab", toolbarGroup, true)
    val toolbarComponent = toolbar.component
    toolbarComponent.background = notebookCellBackground()
    toolbarComponent.isOpaque = false
    toolbarComponent.border = null
    // Targeting the editor's content component makes the toolbar's actions take their context from
    // the editor rather than from this panel.
    toolbar.targetComponent = editor.contentComponent
    panel.add(toolbar.component)
  }

  private fun createPlotViewer(vegaSpecContent: String): LetsPlotEDAViewer {
    val plotViewer = LetsPlotEDAViewer(this, LetsPlotEDAViewer.PresentationMode.VISUALIZATION_CELL).apply {
      background = notebookCellBackground()
    }
    plotViewer.setJsonStringSpecification(vegaSpecContent)
    return plotViewer
  }

  private fun notebookCellBackground(): Color {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Falls back to the scheme's default background when it defines no notebook editor background.
    return scheme.getColor(NotebookEditorAppearance.EDITOR_BACKGROUND) ?: scheme.defaultBackground
  }
}
