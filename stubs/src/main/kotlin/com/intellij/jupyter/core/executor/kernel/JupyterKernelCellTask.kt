// Stand-in for the host IDE's API of package com.intellij.jupyter.core.executor.kernel, written from this project's calls.
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Runs [code] in the notebook's kernel and puts the outputs into the cell, as nbformat outputs. */
class JupyterKernelCellTask(override val cellPointer: NotebookIntervalPointer, notebookVirtualFile: BackedNotebookVirtualFile,
                            project: Project, private val code: String) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val session = JupyterExecutionManager.getInstance(project!!, notebookVirtualFile).session ?: return JupyterTaskExecutorResult.Aborted
    val reply = session.run(code)
    val cell = getCellByPointer(notebookVirtualFile.notebook, cellPointer) ?: return JupyterTaskExecutorResult.Aborted
    cell.json.put("execution_count", reply.executionCount)
    val outputs = cell.json.putArray("outputs")
    // All stdout becomes one stream output and then all stderr another, whereas a Jupyter kernel
    // sends stream messages as the text is printed, so the two can interleave there.
    for ((name, text) in listOf("stdout" to reply.stdout, "stderr" to reply.stderr)) {
      if (text.isNotEmpty()) outputs.addObject().put("output_type", "stream").put("name", name).put("text", text)
    }
    reply.result?.let { plain ->
      val result = outputs.addObject().put("output_type", "execute_result").put("execution_count", reply.executionCount)
      result.putObject("data").put("text/plain", plain).apply { reply.html?.let { put("text/html", it) } }
      result.putObject("metadata")
    }
    val error = reply.error ?: return JupyterTaskExecutorResult.FinishedSuccessfully
    outputs.addObject().put("output_type", "error").put("ename", error.get("ename").asText()).put("evalue", error.get("evalue").asText())
      .set<com.fasterxml.jackson.databind.JsonNode>("traceback", error.get("traceback"))
    return JupyterTaskExecutorResult.Failed(error.get("evalue").asText())
  }
}
