// Stand-in for the host IDE's API of package com.intellij.jupyter.core.executor.kernel, written from this project's calls.
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputsBase
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Runs [code] in the notebook's kernel without touching a cell or the execution count; keeps the outputs in [output]. */
class JupyterKernelSilentTask(private val code: String, notebookVirtualFile: BackedNotebookVirtualFile, project: Project,
                              private val callbacks: List<JupyterTaskBaseCallback> = emptyList()) : JupyterExecutionTask(notebookVirtualFile, project) {
  val output = JupyterOutputsBase()

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val session = JupyterExecutionManager.getInstance(project!!, notebookVirtualFile).session ?: return JupyterTaskExecutorResult.Aborted
    var reply: JupyterMessage? = null
    session.execute(code, null, listOf(object : JupyterExecutionCallback { override fun onExecuteReply(message: JupyterMessage) { reply = message } }), true)
    val messages = outputMessages(reply!!)
    for (message in messages) {
      output.update(message)
      callbacks.forEach { it.onUpdateOutput(message) }
    }
    val error = reply!!.error
    callbacks.forEach { it.onStatus(JupyterStatusMessage(if (error == null) JupyterKernelState.IDLE else JupyterKernelState.ERROR)) }
    return if (error == null) JupyterTaskExecutorResult.FinishedSuccessfully else JupyterTaskExecutorResult.Failed("${error.get("ename").asText()}: ${error.get("evalue").asText()}")
  }

  companion object {
    /** A reply's outputs as output messages: the streams, the result, the error. */
    fun outputMessages(reply: JupyterMessage): List<JupyterMessage> = buildList {
      for ((name, text) in listOf("stdout" to reply.stdout, "stderr" to reply.stderr)) {
        if (text.isNotEmpty()) add(JupyterMessage(jackson.createObjectNode().put("name", name).put("text", text), reply.executionCount, "stream"))
      }
      // A Jupyter kernel gives a silent request no execute_result, but this stub's session sends
      // the code without the silent flag, so the reply still carries the last expression and it
      // becomes an execute_result output here.
      reply.result?.let { plain ->
        val content = jackson.createObjectNode()
        content.putObject("data").put("text/plain", plain).apply { reply.html?.let { put("text/html", it) } }
        content.putObject("metadata")
        add(JupyterMessage(content, reply.executionCount, "execute_result"))
      }
      reply.error?.let { add(JupyterMessage(it, reply.executionCount, "error")) }
    }
  }
}
