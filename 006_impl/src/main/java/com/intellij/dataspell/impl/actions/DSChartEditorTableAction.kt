/*
 * Builds chart data from the grid in the action's context and opens it in the chart editor. update
 * only checks the flag and the grid key, while actionPerformed launches a coroutine that converts
 * the grid to a data frame, derives values and column types, and suggests chart data. It then
 * switches to the EDT to pick a target file and open the editor.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.charteditor.suggestChartData
import com.intellij.dataspell.charteditor.toDSChartValues
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.grid.charts.impl.DataGridConversionUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the chart editor for the data grid of the current context, with chart data suggested from the grid's contents.
 *
 * Only enabled when the chart editor feature is on and a data grid is available.
 */
class DSChartEditorTableAction : DumbAwareAction(DataSpellImplBundle.message("action.DSChartEditorTableAction.text")) {
  /**
   * update runs on a background thread, so it only reads the feature flag and a data key.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.isEnabledAndVisible = e.getData(DatabaseDataKeys.DATA_GRID_KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With no project or grid the action does nothing, even if update showed it.
    val project = e.project ?: return
    val dataGrid = e.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: return
    val fileEditorManager = FileEditorManager.getInstance(project)

    // Grid conversion and chart suggestion run in this coroutine instead of blocking
    // actionPerformed.
    currentThreadCoroutineScope().launch {
      val dataFrame = DataGridConversionUtil.getDataFrameFromDataGrid(dataGrid)
      val (valueMap, columnTypes) = dataFrame.toDSChartValues()
      val chartData = suggestChartData(valueMap, columnTypes)

      // Only the data-context lookup and opening the editor switch to the EDT.
      withContext(Dispatchers.EDT) {
        val dataContext = DataManager.getInstance().getDataContext(dataGrid.panel.component)
        // The file comes from the grid component's own context first, then from the first selected
        // editor file; if neither exists, the suggested chart is dropped and no editor opens.
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: fileEditorManager.selectedFiles.firstOrNull() ?: return@withContext
        openChartEditor(chartData, file, fileEditorManager)
      }
    }
  }
}
