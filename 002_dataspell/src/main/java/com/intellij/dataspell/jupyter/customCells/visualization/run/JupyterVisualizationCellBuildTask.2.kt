package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.buildVegaLiteHtml
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageBuilderBase
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageChannel
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.createHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.createProtocolSchema
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JupyterVisualizationCellBuildTask(
  cellPointer: NotebookIntervalPointer,
  file: BackedNotebookVirtualFile,
  project: Project,
) : JupyterExecutionTaskBase(cellPointer, file, project) {
  override suspend fun executeImpl(
    request: JupyterExecutionRequest,
    resultHandler: JupyterExecutionResultHandler,
  ): JupyterExecutionResult {
    // An unsaved notebook has no model to write outputs into, so execution fails fast instead of
    // running.
    val notebook = request.notebook ?: error("Notebook must be saved before executing cells")

    // Old outputs are cleared on the EDT before rendering starts, so a failed render never leaves
    // a stale chart in the cell.
    withContext(Dispatchers.EDT) {
      notebook.cell(cellPointer).outputs = null
      cellEditor(cellPointer)?.outputsComponentController?.clear()
    }

    try {
      withBackgroundProgressExt(project, DataSpellJupyterBundle.message("jupyter.vis.cell.running"), true) {
        // The cell is read again inside the progress block, so the render uses the source as it is
        // when the work runs.
        val cell = notebook.cell(cellPointer)
        val specForHtml = cell.source.text
        updateOutputWithHtml(specForHtml, cell, notebook, cellPointer)
      }
    }
    catch (ex: Exception) {
      resultHandler.onException(ex)
      return JupyterExecutionResult.Disconnected
    }

    return JupyterExecutionResult.Success
  }
}

/**
 * Renders the Vega-Lite spec as HTML and publishes it to the cell outputs as a display_data message.
 */
fun updateOutputWithHtml(specForHtml: String, cell: JupyterCell, notebook: JupyterNotebook, cellPointer: NotebookIntervalPointer) {
  @Suppress("UNCHECKED_CAST")
  val specMap = jackson.readValue(specForHtml, Map::class.java) as MutableMap<String, Any?>
  val htmlBundleJson = buildVegaLiteHtml(specMap)
  val htmlBundleNode = jackson.readTree(htmlBundleJson)
  val content = jackson.createObjectNode().apply {
    set<JsonNode>("data", jackson.createObjectNode().apply {
      // Only the text/html entry of the bundle is kept; any other MIME types it returns are
      // dropped.
      set<JsonNode>("text/html", htmlBundleNode.get("text/html"))
    })
    set<JsonNode>("metadata", jackson.createObjectNode())
  }
  // The message is built locally with no parent header and is never sent to a kernel; it only
  // reuses the IOPUB display_data format so outputs can consume it.
  val header = createHeader(null, JupyterMessageType.DISPLAY_DATA)
  val message = JupyterMessageBuilderBase(
    header,
    content = content,
    channel = JupyterMessageChannel.IOPUB,
    schema = createProtocolSchema(),
  ).build()
  // The outputs container is created on first use, because the task cleared it to null before
  // rendering.
  val outputs = cell.outputs ?: JupyterOutputsBase(schema = V4JupyterOutputSchema).also { cell.outputs = it }
  outputs.update(message)
  // This signals the change so the editor redraws the cell outputs.
  notebook.outputUpdated(cellPointer)
}
