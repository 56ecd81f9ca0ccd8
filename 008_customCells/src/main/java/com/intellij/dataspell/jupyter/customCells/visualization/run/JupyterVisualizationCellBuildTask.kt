/*
 * Rebuilds a visualization cell's Vega spec from the current value of a kernel variable. The task
 * reads the cell's visualization metadata and, if a variable name and a spec are both present,
 * runs two silent kernel commands in order. The first returns a JSON description of the variable
 * as a pandas data frame. The second uses that description to fetch a limited HTML table of its
 * rows. The rows become a data frame that is embedded into the spec and written back to the cell
 * metadata, and then the cell is refreshed; any non-success result from a step is returned at
 * once, so later steps never run.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotEDAViewer
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.jupyter.core.jupyter.variables.JupyterVariableDisplayOutputTransformer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.commands.parseDynamicDataFrameInfo
import com.intellij.scientific.py.tables.commands.parseTableHtmlToData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class JupyterVisualizationCellBuildTask(
  val cellPointer: NotebookIntervalPointer,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
  /**
   * Returns Aborted when the project or the pointed-to cell is gone.
   */
  override suspend fun doExecuteTask(coroutineScope: CoroutineScope): JupyterTaskExecutorResult {
    val project = project ?: return JupyterTaskExecutorResult.Aborted
    val cell = getCellByPointer(notebookVirtualFile.notebook, cellPointer) ?: return JupyterTaskExecutorResult.Aborted

    val cellMetadata = getVisualizationMetadataOrDefault(cell)
    val gridName = cellMetadata.variableName
    val vegaSpec = cellMetadata.vegaSpec
    // A cell without a variable name or spec has nothing to rebuild, so this counts as success
    // rather than failure.
    if (gridName == null || vegaSpec == null) {
      return JupyterTaskExecutorResult.FinishedSuccessfully
    }

    val dsInfo: DSDataFrameInfo
    // Each helper returns a pair of value and result, and a non-success result is passed up
    // unchanged; the elvis guard also stops with that result when the value is null.
    calculateTableInfo(coroutineScope, project, gridName).also {
      if (it.second !is JupyterTaskExecutorResult.FinishedSuccessfully) {
        return it.second
      }
      dsInfo = it.first ?: return it.second
    }

    val dsRawData: DSTableRawData
    // The data-frame info from the first step is needed to build the upload command, which is why
    // the two kernel round-trips run in this order.
    calculateTableRawData(coroutineScope, project, gridName, dsInfo).also {
      if (it.second !is JupyterTaskExecutorResult.FinishedSuccessfully) {
        return it.second
      }
      dsRawData = it.first ?: return it.second
    }

    updateVisualizationData(cell, vegaSpec, gridName, dsInfo, dsRawData, project)

    return JupyterTaskExecutorResult.FinishedSuccessfully
  }

  private suspend fun updateVisualizationData(
    cell: JupyterCell,
    vegaSpec: String,
    gridName: String,
    dsInfo: DSDataFrameInfo,
    dsRawData: DSTableRawData,
    project: Project
  ) {
    val data = VisualizationCellCollectTaskData(
      cell = cell,
      vegaSpec = vegaSpec,
      variableName = gridName,
      dsInfo = dsInfo,
      dsRawData = dsRawData,
      pointer = this.cellPointer
    )

    // The data frame is built from the raw rows shaped by the column info, then swapped into the
    // spec in place of its inline JSON data.
    val dataFrame = LetsPlotGridModelUtil.buildDataFrame(data.dsRawData, data.dsInfo)

    val newVegaSpec = LetsPlotEDAViewer.replaceJsonDataWithDataFrame(data.vegaSpec, dataFrame)

    // The stored metadata carries only the new spec and the unchanged variable name.
    setVisualizationMetadata(
      cell = data.cell, metadata = VisualizationCellMetadata(
        vegaSpec = newVegaSpec,
        variableName = data.variableName,
      )
    )

    updateVisualizationCell(data.cell, project)
  }

  private suspend fun calculateTableInfo(
    coroutineScope: CoroutineScope,
    project: Project,
    gridName: String
  ): Pair<DSDataFrameInfo?, JupyterTaskExecutorResult> {
    val command = LetsPlotGridModelUtil.getCommandForDsInfo(gridName, project, notebookVirtualFile.file)

    val task = JupyterKernelSilentTask(command, notebookVirtualFile, project)
    val executorResult = task.doExecuteTask(coroutineScope)

    if (executorResult !is JupyterTaskExecutorResult.FinishedSuccessfully) {
      return null to executorResult
    }

    // The last output of the silent task is taken as the JSON payload; a null transform yields
    // Failed.
    val json =
      JupyterVariableDisplayOutputTransformer.transformOutput(task.output.outputs.last())
      ?: return null to JupyterTaskExecutorResult.Failed("Cannot parse table info")

    // The table type is fixed to pandas both for parsing and, below, on the parsed info itself.
    val dataFrameType = DSTableDataType.PANDAS_DATA_FRAME
    val dsInfo = try {
      parseDynamicDataFrameInfo(json, dataFrameType)
    }
    catch (t: Throwable) {
      // Cancellation is rethrown so coroutine cancellation propagates instead of being turned into
      // a Failed result.
      if (t is CancellationException) throw t

      thisLogger().warn("Failed to parse table info", t)
      return null to JupyterTaskExecutorResult.Failed("Cannot parse table info: ${t.message}")
    }

    dsInfo.tableType = dataFrameType
    return dsInfo to JupyterTaskExecutorResult.FinishedSuccessfully
  }

  private suspend fun calculateTableRawData(
    coroutineScope: CoroutineScope,
    project: Project,
    gridName: String,
    dsInfo: DSDataFrameInfo
  ): Pair<DSTableRawData?, JupyterTaskExecutorResult> {
    val command = LetsPlotGridModelUtil.getCommandForUploadLimitedData(
      variableName = gridName,
      project = project,
      notebookFile = notebookVirtualFile,
      dsDataFrameInfo = dsInfo,
    )

    val task = JupyterKernelSilentTask(command, notebookVirtualFile, project)
    val executorResult = task.doExecuteTask(coroutineScope)
    if (executorResult !is JupyterTaskExecutorResult.FinishedSuccessfully) {
      return null to executorResult
    }

    // The HTML text comes from the last output; no output or no text yields Failed.
    val html = task.output.outputs.lastOrNull()?.textForCopy
               ?: return null to JupyterTaskExecutorResult.Failed("Cannot parse table data")

    // The whole try expression is paired with the kernel's success result, while the catch branch
    // returns its own Failed pair directly from the function.
    return try {
      parseTableHtmlToData(DataId(), html)
    }
    catch (t: Throwable) {
      if (t is CancellationException) throw t

      thisLogger().warn("Failed to parse html to data", t)
      return null to JupyterTaskExecutorResult.Failed("Failed to parse html to data: ${t.message}")
    } to executorResult
  }
}
