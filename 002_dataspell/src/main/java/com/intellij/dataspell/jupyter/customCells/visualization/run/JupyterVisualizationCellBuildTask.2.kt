/*
 * Renders a visualization cell by taking its source text as a spec and turning it into HTML output
 * with updateOutputWithHtml. The cell's stored outputs and its editor's output component are first
 * cleared on the EDT. Rendering then runs inside a background progress. Any failure goes to the
 * result handler and ends the task as Disconnected.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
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
    val notebook = request.notebook ?: error("Notebook must be saved before executing cells")

    withContext(Dispatchers.EDT) {
      notebook.cell(cellPointer).outputs = null
      cellEditor(cellPointer)?.outputsComponentController?.clear()
    }

    try {
      withBackgroundProgressExt(project, DataSpellJupyterBundle.message("jupyter.vis.cell.running"), true) {
        val cell = notebook.cell(cellPointer)
        val specForHtml = cell.source.text
        updateOutputWithHtml(specForHtml, cell, notebook, cellPointer)
      }
    }
    catch (ex: Exception) {
      resultHandler.onException(ex)
      // Any exception leads here, not only a lost connection, and the handler is told about it
      // first.
      return JupyterExecutionResult.Disconnected
    }

    return JupyterExecutionResult.Success
  }
}
