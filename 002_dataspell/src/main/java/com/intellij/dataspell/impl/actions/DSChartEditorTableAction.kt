/*
 * Adds a table action that opens a chart editor for the rows and columns of a data grid. The
 * update method shows the action only when the chart feature is on and a grid is in the context.
 * On click, the grid model is read and turned into chart headers and values on a background
 * dispatcher. The work then switches to the EDT to find a file and build the editor's action
 * buttons, and opens the editor with the suggested chart data.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.run.ui.DataAccessType
import com.intellij.dataspell.charteditor.ChartEditorActions
import com.intellij.dataspell.charteditor.actions.CopyVegaJsonAction
import com.intellij.dataspell.charteditor.actions.ExportChartToSvgAction
import com.intellij.dataspell.charteditor.actions.ExportPngAction
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.charteditor.suggestChartData
import com.intellij.dataspell.charteditor.toDSChartValues
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = fileLogger()

internal class DSChartEditorTableAction : DumbAwareAction(DataSpellImplBundle.message("action.DSChartEditorTableAction.text")) {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    // Runs on a background thread (BGT). When the grid model is mid-update, the enabled flag stays
    // as isEnabledAndVisible set it, so the action can be enabled before the row and column counts
    // are known.
    override fun update(e: AnActionEvent) {
        if (!isFeatureEnabled()) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        val dataGrid = e.getData(DatabaseDataKeys.DATA_GRID_KEY)
        e.presentation.isEnabledAndVisible = dataGrid != null

        if (dataGrid != null) {
            val model = dataGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)

            if (!model.isUpdatingNow) {
                // A grid with zero rows or zero columns leaves the action visible but disabled.
                e.presentation.isEnabled = model.rowCount > 0 && model.columnCount > 0
            }
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val dataGrid = e.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: return

        val fileEditorManager = FileEditorManager.getInstance(project)

        // Reading the model and building chart data run on Dispatchers.Default, off the EDT; only
        // opening the editor returns to the EDT.
        currentThreadCoroutineScope().launch(Dispatchers.Default) {
            val model = dataGrid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)

            // The model is checked again here because it may have begun updating after update ran.
            if (model.isUpdatingNow) {
                LOG.warn("Grid model is updating; skipping DSChartEditorTableAction.actionPerformed run.")
                return@launch
            }

            val rows = model.rows
            val columns = model.columns

            if (rows.isEmpty() || columns.isEmpty()) {
                LOG.warn("Grid model is empty in DSChartEditorTableAction: rows=${rows.size}, cols=${columns.size}; aborting.")
                return@launch
            }

            val dataFrame = LetsPlotGridModelUtil.buildLimitedDataFrame(rows, columns)

            // The headers and values from the data frame are the only input to suggestChartData.
            val (headers, values) = dataFrame.toDSChartValues()

            val suggestedChartData = suggestChartData(headers, values)
            // Reading the data context of the grid's Swing component and opening an editor are UI
            // work, so they run on the EDT.
            withContext(Dispatchers.EDT) {
                val context = DataManager.getInstance().getDataContext(dataGrid.getPanel().getComponent())

                // The file comes from the grid's own context first, then from the first file open
                // in the editor. If neither exists, nothing opens and no message is logged.
                val vf =
                    CommonDataKeys.VIRTUAL_FILE.getData(context)
                        ?: fileEditorManager.selectedFiles.firstOrNull()
                        ?: return@withContext

                val primaryAddNewNotebook =
                    AddChartToNewNotebookAction(vf)

                // The secondary group holds the add-to-existing-notebook, copy-JSON, SVG and PNG
                // export actions, split into three groups by separators.
                val moreGroup = DefaultActionGroup().apply {
                    add(AddChartToExistingNotebookAction(vf))
                    addSeparator()
                    add(CopyVegaJsonAction())
                    addSeparator()
                    add(ExportChartToSvgAction())
                    add(ExportPngAction())
                }
                val actions =
                    ChartEditorActions(primaryAddNewNotebook, moreGroup)

                openChartEditor(suggestedChartData, vf, fileEditorManager, actions)
            }
        }
    }
}
