/*
 * Opens the chart editor for the selected visualization cell of a Jupyter notebook. `update` shows
 * the action only when the feature is enabled and the editor belongs to a notebook, and greys it
 * out while a run is in progress. `actionPerformed` resolves the first selected cell on the
 * calling thread. It then builds chart data in a coroutine off the UI thread and opens the editor
 * on the EDT. The `isRunning` flag is set at the start and must be cleared on every exit path,
 * including early returns, null data and exceptions, or the action stays disabled.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.ChartEditorActions
import com.intellij.dataspell.charteditor.DSChartData
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.charteditor.toColumnarData
import com.intellij.dataspell.charteditor.toDSChartValues
import com.intellij.dataspell.charteditor.suggestChartData
import com.intellij.dataspell.charteditor.vegaLiteColumnsFromValues
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.charteditor.actions.CopyVegaJsonAction
import com.intellij.dataspell.charteditor.actions.ExportChartToSvgAction
import com.intellij.dataspell.charteditor.actions.ExportPngAction
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChartEditorVisualizationCellAction : DumbAwareAction(VisualizationCellsBundle.message("action.chart.editor.text")) {
  // Prevents opening several chart editors at once while one is still being prepared
  private val isRunning: AtomicBoolean = AtomicBoolean(false)

  /**
   * `BGT` makes the platform call `update` on a background thread, so reading the editor's
   * notebook there does not block the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    val editor = e.getData(CommonDataKeys.EDITOR)
    val notebookFile = editor
      ?.getNotebookFileOrNull()
      ?.file
    val available = editor != null && notebookFile != null
    e.presentation.setEnabledAndVisible(available)
    // Visibility depends only on availability, so while a run is active the item stays visible but
    // is disabled.
    e.presentation.setEnabled(e.presentation.isEnabled && !isRunning.get())
  }

  override fun actionPerformed(e: AnActionEvent) {
    // `compareAndSet` lets only one invocation through; a second trigger while the flag is true
    // returns without doing anything.
    if (!isRunning.compareAndSet(false, true)) return
    val project = e.project ?: run {
      isRunning.set(false)
      return
    }
    val fileEditorManager = FileEditorManager.getInstance(project)
    val fileEditor = fileEditorManager.selectedEditor
    val jupyterFileEditor = fileEditor as? JupyterFileEditor ?: run {
      logger.warn("Selected editor is not a JupyterFileEditor; aborting Chart Editor action")
      isRunning.set(false)
      return
    }
    val selectedIntervals = JupyterHelper.getSelectedIntervals(jupyterFileEditor.editor)
    val notebook = JupyterHelper.getJupyterNotebook(jupyterFileEditor.editor)
    // Only the first selected interval is used, and its ordinal is the cell index; with several
    // cells selected, the rest are ignored.
    val visualizationCell = selectedIntervals?.firstOrNull()?.let { notebook?.getCellOrNull(it.ordinal) }

    if (visualizationCell == null || visualizationCell.getVisualizationMetadata() == null) {
      logger.warn("No selected Jupyter cell with Visualization type")
      isRunning.set(false)
      return
    }

    val notebookFile = jupyterFileEditor.notebookFile

    // Data resolution runs on `Dispatchers.Default`; the flag stays set until this coroutine
    // clears it on one of its exit paths.
    currentThreadCoroutineScope().launch(Dispatchers.Default) {
      try {
        // The inner `finally` is not reached on this path, so the flag has to be released here.
        val chartData = buildChartDataFromVisualizationCell(project, notebookFile, visualizationCell) ?: run {
          isRunning.set(false)
          return@launch
        }
        withContext(Dispatchers.EDT) {
          try {
            val actions = ChartEditorActions(
              primary = ReplaceVisualizationAction(visualizationCell, jupyterFileEditor, selectedIntervals.firstOrNull()?.ordinal),
              secondary = DefaultActionGroup().apply {
                add(CopyVegaJsonAction())
                add(Separator.create())
                add(ExportChartToSvgAction())
                add(ExportPngAction())
              }
            )

            // Without a `variableName` in the metadata no editor is opened, but the `finally`
            // below still clears the flag.
            val tabName = visualizationCell.getVisualizationMetadata()?.variableName
              ?.let { "$it: ${notebookFile.nameWithoutExtension}" } ?: return@withContext

            openChartEditor(
              data = chartData,
              editorFile = notebookFile,
              fileEditorManager = fileEditorManager,
              actions = actions,
              tabName = tabName,
            )
          }
          finally {
            // Runs even if building the actions or `openChartEditor` throws, so the action becomes
            // available again.
            isRunning.set(false)
          }
        }
      }
      catch (ex: Exception) {
        // Catches failures from data resolution and from the EDT block; setting the flag to false
        // again after the inner `finally` has no further effect.
        logger.warn("Failed to open chart editor", ex)
        isRunning.set(false)
      }
    }
  }

  /**
   * Fetches the cell's tabular data under a background progress indicator and combines it with any
   * saved Vega spec. No data and no spec gives null. Only a spec gives a chart built from the spec
   * alone. Only data gives a suggested chart for its columns.
   */
  private suspend fun buildChartDataFromVisualizationCell(
    project: Project,
    notebookFile: VirtualFile,
    cell: JupyterCell,
  ): DSChartData? {
    logger.debug("buildChartDataFromVisualizationCell: cell=$cell")

    val tabularData = withBackgroundProgress(
      project,
      VisualizationCellsBundle.message("progress.title.resolving.visualization.data")
    ) {
      LetsPlotGridModelUtil.createDataFrameFromPyDebugValue(cell, project, notebookFile)
    }
    val spec = cell.getVisualizationMetadata()?.vegaSpec
    val chartData = if (tabularData == null) {
      logger.debug("Tabular data not resolved for cell=$cell")
      if (spec == null) {
        logger.warn("Tabular data not resolved for cell=$cell and no saved spec found")
        return null
      }
      vegaLiteToChartData(spec)
    } else {
      val (columns, values) = toDSChartValues(tabularData)
      if (spec == null) {
        suggestChartData(columns, values)
      } else {
        // With both data and a spec, the spec's entity and Vega spec are kept, but the columns and
        // values come from the freshly resolved data.
        val parsed = vegaLiteToChartData(spec)
        DSChartData(parsed.entity, vegaLiteColumnsFromValues(columns, values), values, toColumnarData(values), parsed.vegaSpec)
      }
    }

    return chartData
  }

}
