/*
 * Adds an action that opens the chart editor for the selected visualization cell of a Jupyter
 * notebook. update shows the action only when the chart feature is on and the current editor
 * belongs to a notebook. actionPerformed checks the selected file editor and the first selected
 * cell on the calling thread. It then builds chart data on a background dispatcher and switches to
 * the EDT to open the chart editor. The chart data joins tabular data from the cell's debug value
 * with a Vega-Lite spec saved in cell metadata, and falls back to either one alone.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.DSChartData
import com.intellij.dataspell.charteditor.DSChartEditorConfig
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.charteditor.suggestChartData
import com.intellij.dataspell.charteditor.toDSChartValues
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.charteditor.actions.CopyVegaJsonAction
import com.intellij.dataspell.charteditor.actions.ExportChartToSvgAction
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class ChartEditorVisualizationCellAction : DumbAwareAction(DataSpellImplBundle.message("action.ChartEditorVisualizationCellAction.text")) {
  /**
   * update runs on a background thread, so it only reads data from the event and does not touch UI
   * components.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.setEnabledAndVisible(false); return
    }
    val editor = e.getData(CommonDataKeys.EDITOR)
    val vf = editor?.getNotebookFileOrNull()?.file
    // Both the editor and its notebook file must resolve; any other editor hides the action
    // instead of just disabling it.
    val visible = editor != null && vf != null
    e.presentation.setEnabledAndVisible(visible)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val fem = FileEditorManager.getInstance(project)
    // The manager's selected editor is used here, not the event's editor; when it is not a
    // JupyterFileEditor the action only logs.
    val current = fem.selectedEditor as? JupyterFileEditor ?: run {
      logger.warn("Selected editor is not a JupyterFileEditor; aborting Chart Editor action"); return
    }

    val selectedIntervals = JupyterHelper.getSelectedIntervals(current.editor) // Get selected cell positions
    val jupyterNb = JupyterHelper.getJupyterNotebook(current.editor)           // Get the notebook instance
    // Only the first selected interval is used, and its ordinal indexes the notebook's cells; a
    // missing notebook or a missing cell at that ordinal gives null.
    val targetCell = selectedIntervals?.firstOrNull()?.let { position ->
      jupyterNb?.getCellOrNull(position.ordinal)
    }
    // Cells of any type other than VISUALIZATION stop here, so the background step only sees
    // visualization cells.
    if (targetCell == null || targetCell.cellTypeProvider.jupyterCellType != JupyterCellType.VISUALIZATION) {
      logger.warn("No selected Jupyter cell with Visualization type"); return
    }

    val notebookVf = current.notebookFile
    // The suspend step that resolves data runs off the EDT; a null result ends the coroutine
    // without any message to the user.
    currentThreadCoroutineScope().launch(Dispatchers.Default) {
      val chartData = buildChartDataFromVisualizationCell(project, notebookVf, targetCell) ?: return@launch

      // Building the actions and opening the chart editor happen back on the EDT.
      withContext(Dispatchers.EDT) {
        // The same first ordinal used to find the cell is handed to the replace action along with
        // the cell and the editor.
        val selectedPos = selectedIntervals?.firstOrNull()?.ordinal
        val primary = ReplaceVisualizationAction(targetCell, current, selectedPos)
        val options = DefaultActionGroup().apply {
          add(CopyVegaJsonAction())
          add(Separator.create())
          add(ExportChartToSvgAction())
        }
        @Suppress("UnstableApiUsage")
        val cfg = DSChartEditorConfig(primary, options, "ChartEditor.Options")
        openChartEditor(chartData, notebookVf, fem, cfg)
      }
    }

  }

  /**
   * Returns null only when neither tabular data nor a saved spec is found. Data but no spec gives
   * suggested chart data. A spec but no data gives chart data from the spec alone.
   */
  private suspend fun buildChartDataFromVisualizationCell(project: Project, notebookFile: VirtualFile, cell: JupyterCell): DSChartData? {
    logger.debug("[ChartEditorVisualizationCellAction] buildChartDataFromVisualizationCell: cell=$cell")
    // 1) Resolve tabular data for the cell from its debug value
    val df = LetsPlotGridModelUtil.createDataFrameFromPyDebugValue(cell, project, notebookFile)
    // 2) Read saved Vega-Lite spec from cell metadata (if present)
    val spec = cell.getVisualizationMetadata()?.vegaSpec

    if (df == null) {
      logger.debug("[ChartEditorVisualizationCellAction] Tabular data not resolved for cell=$cell")
      if (spec == null) {
        logger.warn("[ChartEditorVisualizationCellAction] Tabular data not resolved for cell=$cell and no saved spec found")
        return null
      } else return vegaLiteToChartData(spec)
    }

    // 3) Convert to DataFrame-like header/values
    val dfValues = df.toDSChartValues()
    // toDSChartValues yields a pair: the header first and the row values second.
    val header = dfValues.first
    val values = dfValues.second

    // 4) If no spec, return success with suggested chart data
    if (spec == null) return suggestChartData(header, values)

    // With both present, the saved spec's entity and Vega spec are kept, but its data is replaced
    // by the freshly resolved header and values.
    return vegaLiteToChartData(spec).let { cd ->
      DSChartData(cd.entity, header, values, cd.vegaSpec)
    }
  }
}
