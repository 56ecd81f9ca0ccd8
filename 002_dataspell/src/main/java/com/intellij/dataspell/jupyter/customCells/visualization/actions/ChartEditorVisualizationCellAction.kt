/*
 * Opens the chart editor for the first selected visualization cell of the active notebook.
 * update() hides the action when the feature is off or the editor lacks notebook cell support, and
 * disables it while a previous run is still in flight. actionPerformed() claims an AtomicBoolean
 * guard, checks the selected cell, then launches openChartEditorForVisualizationCell on
 * Dispatchers.Default. That function builds chart data before switching to the EDT to assemble a
 * replace action and export actions and open an editor tab. The guard is cleared on every exit
 * path.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.ChartEditorActions
import com.intellij.dataspell.charteditor.DSChartData
import com.intellij.dataspell.charteditor.actions.CopyVegaJsonAction
import com.intellij.dataspell.charteditor.actions.ExportChartToSvgAction
import com.intellij.dataspell.charteditor.actions.ExportPngAction
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.charteditor.suggestChartData
import com.intellij.dataspell.charteditor.toColumnarData
import com.intellij.dataspell.charteditor.toDSChartValues
import com.intellij.dataspell.charteditor.vegaLiteColumnsFromValues
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChartEditorVisualizationCellAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR)
    // Enabled and visible only for an editor that NotebookCellLines supports, so the action is
    // hidden when no editor is in context.
    e.presentation.setEnabledAndVisible(editor != null && NotebookCellLines.hasSupport(editor))
    // The action stays visible but greyed out while isRunning is set, which lasts until the
    // launched coroutine finishes.
    e.presentation.isEnabled = e.presentation.isEnabled && !isRunning.get()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // prevent duplicate invocations while one is still running
    if (!isRunning.compareAndSet(false, true)) return
    // Determine selected notebook and active Jupyter editor
    val project = e.project
    // Each early exit resets the guard; otherwise the action would stay disabled for this action
    // instance.
    if (project == null) {
      isRunning.set(false)
      return
    }

    val fileEditorManager = FileEditorManager.getInstance(project)
    val selectedEditor = fileEditorManager.selectedEditor
    // Uses the project's selected file editor, not the event's editor, so a non-Jupyter selection
    // aborts here even if update() enabled the action.
    val jupyterEditor = selectedEditor as? JupyterFileEditor
    if (jupyterEditor == null) {
      logger.warn("Selected editor is not a JupyterFileEditor; aborting Chart Editor action")
      isRunning.set(false)
      return
    }

    // Pick first selected cell interval and resolve corresponding JupyterCell
    val intervals = JupyterHelper.getSelectedIntervals(jupyterEditor.editor)
    val notebook = JupyterHelper.getJupyterNotebook(jupyterEditor.editor)
    // The ordinal indexes the notebook's cells; no selection or no notebook leaves cell null.
    val cell = intervals?.firstOrNull()?.ordinal?.let { notebook?.getCellOrNull(it) }

    // Check that first selected cell is a Visualization cell with metadata
    val isValid = cell != null && cell.getVisualizationMetadata() != null && cell.cellType == JupyterCustomCellTypes.VISUALIZATION
    if (isValid) {
      // Open the chart editor in a background coroutine
      val scope = e.coroutineScope
      // Work moves off the EDT; the finally block releases the guard whether opening succeeds or
      // fails.
      scope.launch(Dispatchers.Default) {
        try {
          openChartEditorForVisualizationCell(project, jupyterEditor.editor, cell)
        } catch (ex: Exception) {
          logger.warn("Failed to open chart editor", ex)
        } finally {
          isRunning.set(false)
        }
      }
    } else {
      logger.warn("No selected Jupyter cell with Visualization type")
      isRunning.set(false)
    }
  }

  /**
   * update() runs on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  /**
   * Per-instance flag shared by update() and actionPerformed(): it becomes true on a successful
   * compareAndSet and is reset by an early exit or by the launched coroutine.
   */
  private val isRunning = AtomicBoolean(false)
}

/**
 * Logger shared by the action and the top-level functions in this file.
 */
private val logger = fileLogger()

/**
 * Returns silently if the notebook file, the selected Jupyter editor or the chart data is missing;
 * otherwise it builds data on the caller's dispatcher and opens the tab on the EDT.
 */
suspend fun openChartEditorForVisualizationCell(project: Project,
                                                editor: Editor,
                                                notebookCell: JupyterCell) {
  val notebookFile = editor.getNotebookFileOrNull()?.file ?: return
  val selectedEditor = FileEditorManager.getInstance(project).selectedEditor as? JupyterFileEditor ?: return

  val fileEditorManager = FileEditorManager.getInstance(project)
  // When no chart data can be built, nothing is opened.
  val chartData = buildChartDataFromVisualizationCell(project, notebookFile, notebookCell) ?: return

  // The selection is read again from the editor at this point and may be null; it is handed to the
  // replace action.
  val selectedOrdinal = JupyterHelper.getSelectedIntervals(editor)
    ?.firstOrNull()
    ?.ordinal

  // All action objects are created and the editor is opened on the EDT.
  withContext(Dispatchers.EDT) {
    // Primary action: replace the visualization in the cell
    val primaryAction = ReplaceVisualizationAction(editor, notebookCell, selectedEditor, selectedOrdinal)

    // Overflow actions: export tools (Copy JSON, separator, SVG, PNG)
    val overflowGroup = DefaultActionGroup().apply {
      add(CopyVegaJsonAction())
      add(Separator.create())
      add(ExportChartToSvgAction())
      add(ExportPngAction())
    }

    val actions = ChartEditorActions(primaryAction, overflowGroup)
    val meta = notebookCell.getVisualizationMetadata()
    // Without a variableName nothing is opened, even though chartData was already built; the block
    // then yields null.
    val variableName = meta?.variableName ?: return@withContext null
    // For example, variable df in sales.ipynb gives the tab title "df: sales".
    val tabName = "$variableName: ${notebookFile.nameWithoutExtension}"
    openChartEditor(chartData, notebookFile, fileEditorManager, actions, tabName)
  }
}

/**
 * Builds [DSChartData] from a Jupyter visualization cell.
 * The cell's data frame is resolved in the background:
 *   - no data frame → the saved vegaSpec alone is used (or null if there is none)
 *   - no saved vegaSpec → chart data is suggested from the data frame
 *   - otherwise the saved vegaSpec is combined with the data frame values
 */
private suspend fun buildChartDataFromVisualizationCell(
  project: Project, notebookFile: VirtualFile,
  cell: JupyterCell,
): DSChartData? {
  logger.debug("buildChartDataFromVisualizationCell: cell=$cell")

  // Resolving the data frame runs under a visible background progress task titled from the bundle.
  val df = withBackgroundProgress(project, VisualizationCellsBundle.message("progress.title.resolving.visualization.data")) {
    LetsPlotGridModelUtil.createDataFrameFromPyDebugValue(cell, project, notebookFile)
  }
  val meta = cell.getVisualizationMetadata()
  val vegaSpec = meta?.vegaSpec

  // No data frame: fall back to the saved spec alone
  if (df == null) {
    logger.debug("Tabular data not resolved for cell=$cell")

    if (vegaSpec == null) {
      logger.warn("Tabular data not resolved for cell=$cell and no saved spec found")
      return null
    }

    // Chart data comes from the saved spec alone, with no values from the live data frame.
    return vegaLiteToChartData(vegaSpec)
  }

  // Splits the frame into a header and row values, which both remaining paths use.
  val (header, values) = df.toDSChartValues()

  if (vegaSpec == null) {
    return suggestChartData(header, values)
  }

  // Only the entity and the spec are taken from the saved spec; columns, values and columnar data
  // are rebuilt from the current data frame.
  val chartData = vegaLiteToChartData(vegaSpec)
  val columns = vegaLiteColumnsFromValues(header, values)
  val columnarData = toColumnarData(values)
  return DSChartData(chartData.entity, columns, values, columnarData, chartData.vegaSpec)
}
