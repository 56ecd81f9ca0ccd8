/*
 * Refreshes a visualization cell's chart from a variable that lives in the Jupyter kernel. The
 * task reads the cell's visualization metadata and runs two silent kernel commands in order: the
 * first describes the variable's table, and the second fetches a limited slice of its rows as
 * HTML, using that description. Both results are parsed and merged into a data frame. The data
 * frame replaces the data inside the stored Vega-Lite spec, and the new spec is written back to
 * the metadata. Finally the spec is rendered to HTML and pushed into the cell's outputs as a
 * display_data message.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotEDAViewer
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.buildVegaLiteHtml
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.Aborted
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.Failed
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult.FinishedSuccessfully
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBuilderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.createProtocolSchema
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.jupyter.core.jupyter.variables.JupyterDisplayOutputTransformer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.commands.parseDynamicDataFrameInfo
import com.intellij.scientific.py.tables.commands.parseTableHtmlToData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a cell task for the cell under cellPointer, within the notebook and project given to the
 * base execution task.
 */
class JupyterVisualizationCellBuildTask(
  override val cellPointer: NotebookIntervalPointer,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {

  /**
   * Returns Aborted if the project or the cell is gone, and returns any non-success result of
   * either kernel step unchanged; otherwise it ends with FinishedSuccessfully.
   */
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val currentProject = project ?: return Aborted

    val cell = getCellByPointer(notebookVirtualFile.notebook, cellPointer) ?: return Aborted

    val metadata = cell.getVisualizationMetadataOrDefault()
    // A cell without a variable name or a spec has nothing to rebuild, so it counts as success
    // rather than failure.
    val variableName = metadata.variableName ?: return FinishedSuccessfully
    metadata.vegaSpec ?: return FinishedSuccessfully

    val (dsInfo, dsInfoResult) = calculateTableInfo(scope, currentProject, variableName)
    if (dsInfoResult !is FinishedSuccessfully || dsInfo == null) return dsInfoResult

    // The table info must come first because the data-upload command is built from it.
    val (dsRawData, dsRawDataResult) = calculateTableRawData(scope, currentProject, variableName, dsInfo)
    if (dsRawDataResult !is FinishedSuccessfully || dsRawData == null) return dsRawDataResult

    updateVisualizationData(cell, metadata.vegaSpec, variableName, dsInfo, dsRawData)

    // Metadata is read again because updateVisualizationData replaced it; using the earlier copy
    // would render the spec with its old data.
    val cellVisualizationData = cell.getVisualizationMetadata()
    cellVisualizationData?.vegaSpec?.let {
      updateOutputWithHtml(it, cell, notebookVirtualFile.notebook, cellPointer)
    }
    return FinishedSuccessfully
  }

  private fun updateVisualizationData(
    cell: JupyterCell,
    vegaSpec: String,
    variableName: String,
    dsInfo: DSDataFrameInfo,
    dsRawData: DSTableRawData
  ) {
    val dataForCollect = VisualizationCellCollectTaskData(cell,
                                                          vegaSpec,
                                                          variableName,
                                                          dsInfo,
                                                          dsRawData,
                                                          cellPointer)


    // Combines the parsed rows with the column info into the frame that is embedded into the spec.
    val dataFrame = LetsPlotGridModelUtil.buildDataFrame(dsRawData, dsInfo)

    val newVegaSpec = LetsPlotEDAViewer.replaceJsonDataWithDataFrame(dataForCollect.vegaSpec, dataFrame)
    val metadata = dataForCollect.cell.getVisualizationMetadata()
    // copy changes only the spec and keeps the other metadata fields; if the cell has no metadata,
    // null is passed on.
    dataForCollect.cell.setVisualizationMetadata(metadata?.copy(vegaSpec = newVegaSpec))
  }


  private suspend fun calculateTableInfo(
    scope: CoroutineScope,
    project: Project,
    variableName: String
  ): Pair<DSDataFrameInfo?, JupyterTaskExecutorResult> {
    // The generated command depends on the variable name, the project and the notebook's file.
    val tableInfoCode = LetsPlotGridModelUtil.getCommandForDsInfo(variableName, project, notebookVirtualFile.file)
    val tableInfoExecutionTask = JupyterKernelSilentTask(tableInfoCode, notebookVirtualFile, project)
    // Runs in the kernel without showing anything in the cell; its output is collected on the
    // silent task.
    val tableInfoExecutionResult = tableInfoExecutionTask.doExecuteTask(scope)
    if (tableInfoExecutionResult !is FinishedSuccessfully) {
      return null to tableInfoExecutionResult
    }
    // Only the last output is treated as the result of the info command; if it cannot be
    // transformed, a Failed result is returned.
    val tableInfoRawData = JupyterDisplayOutputTransformer.transformOutput(tableInfoExecutionTask.output.outputs.last())
                           ?: return null to Failed("Cannot parse table info")
    // The info is parsed as a pandas DataFrame, and the same type is stored on the parsed info.
    val tableType = DSTableDataType.PANDAS_DATA_FRAME
    val dsInfo = try {
      parseDynamicDataFrameInfo(tableInfoRawData, tableType)
    }
    catch (e: Throwable) {
      thisLogger().warn("Failed to parse table info", e)
      return null to Failed("Cannot parse table info: ${e.message}")
    }
    dsInfo.tableType = tableType
    return dsInfo to FinishedSuccessfully
  }


  private suspend fun calculateTableRawData(
    scope: CoroutineScope,
    project: Project,
    variableName: String,
    dsInfo: DSDataFrameInfo
  ): Pair<DSTableRawData?, JupyterTaskExecutorResult> {
    // The limits of the fetch are worked out from dsInfo, so it needs the info produced by
    // calculateTableInfo.
    val tableInfoCode = LetsPlotGridModelUtil.getCommandForUploadLimitedData(variableName, project, notebookVirtualFile, dsInfo)
    val tableDataExecutionTask = JupyterKernelSilentTask(tableInfoCode, notebookVirtualFile, project)
    val tableInfoExecutionResult = tableDataExecutionTask.doExecuteTask(scope)
    if (tableInfoExecutionResult !is FinishedSuccessfully) {
      return null to tableInfoExecutionResult
    }
    // The HTML table is taken from the copy text of the last output; having no outputs gives a
    // Failed result.
    val tableInfoRawDataHtml = tableDataExecutionTask.output.outputs.lastOrNull()?.textForCopy
                               ?: return null to Failed("Cannot parse table data")

    val dsRawData = try {
      parseTableHtmlToData(DataId(0, 1), tableInfoRawDataHtml)
    }
    catch (e: Throwable) {
      thisLogger().warn("Failed to parse html to data", e)
      return null to Failed("Failed to parse html to data: ${e.message}")
    }
    // At this point the execution result is always FinishedSuccessfully, because other results
    // returned early.
    return dsRawData to tableInfoExecutionResult
  }
}

/**
 * Renders the Vega-Lite spec as HTML and publishes it to the cell outputs as a display_data message.
 */
fun updateOutputWithHtml(specForHtml: String, cell: JupyterCell, notebook: JupyterNotebook, cellPointer: NotebookIntervalPointer) {
  // The spec is parsed into a generic map because buildVegaLiteHtml takes one; the cast is
  // unchecked.
  @Suppress("UNCHECKED_CAST")
  val specMap = jackson.readValue(specForHtml, Map::class.java) as MutableMap<String, Any?>
  val htmlBundleJson = buildVegaLiteHtml(specMap)
  val htmlBundleNode = jackson.readTree(htmlBundleJson)
  // Only the text/html entry of the rendered bundle is copied into the message data, together with
  // empty metadata.
  val content = jackson.createObjectNode().apply {
    set<JsonNode>("data", jackson.createObjectNode().apply {
      set<JsonNode>("text/html", htmlBundleNode.get("text/html"))
    })
    set<JsonNode>("metadata", jackson.createObjectNode())
  }
  // Passing null means the header has no parent message.
  val header = createHeader(null, JupyterMessageType.DISPLAY_DATA)
  val message = JupyterMessageBuilderBase(
    header,
    content = content,
    channel = JupyterMessageChannel.IOPUB,
    schema = createProtocolSchema(),
  ).build()
  // A cell with no outputs gets a fresh v4-schema outputs object, attached to the cell before the
  // message is applied.
  val outputs = cell.outputs ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also { cell.outputs = it }
  outputs.update(message)
  // Notifies listeners that this cell's outputs changed, so the view can refresh.
  notebook.outputUpdated(cellPointer)
}
