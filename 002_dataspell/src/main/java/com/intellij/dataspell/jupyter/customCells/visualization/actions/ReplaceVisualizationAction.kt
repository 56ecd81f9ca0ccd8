/*
 * Replaces a visualization cell's chart with the one edited in a chart editor. actionPerformed
 * reads the Vega spec and the data values from the DataContext and merges and pretty-prints them.
 * Inside a write action, it saves new metadata on the cell and, when an ordinal was given, renders
 * the cell output again from the saved spec. It then closes the editor file from the event and
 * tries to focus the cell in the notebook editor. If the cell or the selection model cannot be
 * found, it rebuilds the visualization in a coroutine instead.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.prettyPrint
import com.intellij.dataspell.charteditor.usedColumns
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.run.updateOutputWithHtml
import com.intellij.dataspell.jupyter.customCells.visualization.run.updateVisualizationCell
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.clearCellOutput
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.launch

/**
 * selectedOrdinal is matched against interval ordinals. When it is null, the output is not
 * re-rendered and the focus step always falls back to rebuilding the cell.
 */
internal class ReplaceVisualizationAction(
  private val editor: Editor,
  private val cell: JupyterCell,
  private val jupyterFileEditor: JupyterFileEditor,
  private val selectedOrdinal: Int?,
) : DumbAwareAction(VisualizationCellsBundle.message("action.replace.visualization.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // An empty string counts as missing. Either missing value logs a warning and returns before
    // anything on the cell is changed.
    val vegaSpec = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext).takeIf { !it.isNullOrEmpty() }
    if (vegaSpec == null) {
      logger<ReplaceVisualizationAction>().warn("[ReplaceVisualizationAction] No Vega spec JSON found in DataContext")
      return
    }
    val dataValues = CHART_EDITOR_DATA.getData(e.dataContext).takeIf { !it.isNullOrEmpty() }
    if (dataValues == null) {
      logger<ReplaceVisualizationAction>().warn("[ReplaceVisualizationAction] No data values found in DataContext")
      return
    }
    // The data values are merged into the spec before it is pretty-printed, and the merged spec is
    // parsed to get the chart type and used columns saved below.
    val vegaSpecWithData = prettyPrint(vegaSpec.withVegaData(dataValues))
    val data = vegaLiteToChartData(vegaSpecWithData)
    WriteAction.run<Nothing> {
      // The old metadata is read only to keep variableName. The spec, plot name and column names
      // are all replaced.
      val metadata = cell.getVisualizationMetadata()
      cell.setVisualizationMetadata(
        VisualizationCellMetadata(
          vegaSpec = vegaSpecWithData,
          variableName = metadata?.variableName,
          plotName = data.entity.chartType.name,
          columnsNames = data.usedColumns
        )
      )

      if (selectedOrdinal != null) {
        // Each return@run leaves the write action with the new metadata already saved but the old
        // output still in place.
        val jupyterNotebook = jupyterFileEditor.notebookFile.getJupyterNotebookOrNull() ?: return@run
        val newIntervalPointer = NotebookIntervalPointerFactory.getOrNull(editor)?.getForOrdinalIfExists(
          selectedOrdinal) ?: return@run
        // The spec is read back from the cell, so the output is rendered from exactly what was
        // saved.
        val spec = cell.getVisualizationMetadata()?.vegaSpec ?: return@run
        // replace the old output of the cell with the one rendered from the new spec
        jupyterNotebook.clearCellOutput(newIntervalPointer)
        updateOutputWithHtml(spec, cell, jupyterNotebook, newIntervalPointer)
      }
    }

    // we saved the vega spec above
    e.getData(CommonDataKeys.VIRTUAL_FILE)?.let{ file ->
      FileEditorManager.getInstance(project).closeFile(file)
    }


    try {
      // A notebook editor that is not an EditorImpl ends the action with neither a focus change
      // nor a rebuild.
      val jupyterEditor = jupyterFileEditor.editor as? EditorImpl ?: return
      val intervals = NotebookCellLines.get(jupyterEditor).intervals
      // With a null selectedOrdinal no interval matches, so the code takes the rebuild branch.
      val intervalForFocus = intervals.find { it.ordinal == selectedOrdinal }
      val model = jupyterEditor.cellSelectionModel

      if (intervalForFocus == null || model == null) {
        // the cell could not be focused, rebuild the visualization instead
        val coroutineScope = e.coroutineScope
        // The rebuild runs asynchronously in the event's coroutine scope and may finish after
        // actionPerformed returns.
        coroutineScope.launch {
          updateVisualizationCell(cell, project)
        }
        return
      }
      JupyterActionHelper.selectAndFocusFullCell(model, intervalForFocus, jupyterEditor, ActionDestination.DOWN)

    } catch (t: Throwable) {
      // A failure here is only logged, and the metadata and output changes made above stay in
      // place.
      logger<ReplaceVisualizationAction>().warn("[ReplaceVisualizationAction] Failed to focus back the visualization cell", t)
    }
  }
}
