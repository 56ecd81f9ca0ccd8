/*
 * Takes a Vega spec and its data rows from the action's data context, merges them, and saves the
 * pretty-printed result into a Jupyter cell's visualization metadata under a write action. The
 * cell's existing variable name is kept. After saving, the file from the event context is closed.
 * The action then tries to select the cell whose interval ordinal equals selectedOrdinal. If it
 * can't, it launches updateVisualizationCell in a coroutine.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.prettyPrint
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.run.updateVisualizationCell
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Writes the Vega spec from the chart editor, with its data embedded, into the visualization cell's metadata.
 */
internal class ReplaceVisualizationAction(
    private val cell: JupyterCell,
    private val jupyterFileEditor: JupyterFileEditor,
    private val selectedOrdinal: Int?
) : DumbAwareAction(VisualizationCellsBundle.message("action.replace.visualization.text")) {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // A missing or empty spec ends the action after a warning, before any metadata is touched.
    val vegaSpecJson = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext) as JsonObject?
    if (vegaSpecJson == null || vegaSpecJson.isEmpty()) {
      fileLogger().warn("[ReplaceVisualizationAction] No Vega spec JSON found in DataContext")
      return
    }

    // The rows are cast without a type check. An empty list also aborts, so a spec is never stored
    // without data.
    val data = CHART_EDITOR_DATA.getData(e.dataContext) as List<Map<String, Any>>?
    if (data == null || data.isEmpty()) {
      fileLogger().warn("[ReplaceVisualizationAction] No data values found in DataContext")
      return
    }

    val vegaSpecWithData = withVegaData(vegaSpecJson, data)
    val formattedVegaSpec = vegaSpecWithData.prettyPrint()

    WriteAction.run<Throwable> {
      // The old variableName is read inside the same write action so the name carries over. A cell
      // with no metadata gets null.
      val variableName = cell.getVisualizationMetadata()?.variableName
      cell.setVisualizationMetadata(VisualizationCellMetadata(formattedVegaSpec, variableName))
    }

    // The file from the event context is closed only after the metadata has been written.
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    if (file != null) {
      FileEditorManager.getInstance(project).closeFile(file)
    }

    try {
      (jupyterFileEditor.editor as? EditorImpl)?.let {
        // When selectedOrdinal is null, no interval matches and the fallback branch runs.
        val interval = NotebookCellLines.get(it as Editor).intervals.firstOrNull { it.ordinal == selectedOrdinal }
        val cellSelectionModel = (it as Editor).getCellSelectionModel()

        if (interval != null && cellSelectionModel != null) {
          JupyterActionHelper.selectAndFocusFullCell(cellSelectionModel, interval, it, ActionDestination.DOWN)
        } else {
          // if we can't find the cell to focus, fall back to updating the visualization cell
          currentThreadCoroutineScope().launch {
            cell.updateVisualizationCell(project)
          }
        }
      }
    } catch (t: Throwable) {
      // A failure while refocusing is only logged, and the metadata saved above stays in place.
      fileLogger().warn("[ReplaceVisualizationAction] Failed to focus back the visualization cell", t)
    }
  }
}
