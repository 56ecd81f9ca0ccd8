// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.connections.execution.core, written from this project's calls.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import com.jetbrains.python.debugger.PyFrameAccessor
import java.io.BufferedReader
import java.io.File
import java.io.Writer

/** Called back when the kernel has run a request. */
interface JupyterExecutionCallback : Disposable {
  fun onExecuteReply(message: JupyterMessage) {}
  override fun dispose() {}
}

/**
 * The kernel of one notebook: one persistent /usr/bin/python3 process running the stand-in driver script
 * (standin/kernel.py), which answers each request with stdout, stderr, the last expression, the error and the globals.
 */
class JupyterNotebookSession(workDir: File) : PyFrameAccessor {
  private val process: Process = ProcessBuilder(PYTHON, "-u", "-c", DRIVER).directory(workDir).redirectErrorStream(false).start()
  private val input: Writer = process.outputStream.bufferedWriter()
  private val output: BufferedReader = process.inputStream.bufferedReader()
  var executionCount = 0
    private set
  /** The globals after the last request: name to (module, type name). */
  @Volatile var globals: List<JsonNode> = emptyList()
    private set

  /** Runs [code] and returns the kernel's reply (fields stdout, stderr, result, html, error). */
  @Synchronized
  fun run(code: String): JupyterMessage {
    if (!process.isAlive) throw JupyterKernelTerminatedException("the kernel has ended")
    input.write(jackson.writeValueAsString(mapOf("code" to code)) + "\n")
    input.flush()
    val line = output.readLine() ?: throw JupyterKernelTerminatedException("the kernel has ended")
    val reply = jackson.readTree(line)
    globals = reply.get("globals")?.toList().orEmpty()
    if (!silentRun.get()) executionCount++
    return JupyterMessage(reply, executionCount)
  }

  private val silentRun = ThreadLocal.withInitial { false }

  /** Runs [code] and calls each callback with the reply; a silent request does not count as an execution. */
  fun execute(code: String, @Suppress("UNUSED_PARAMETER") parent: Any?, callbacks: List<JupyterExecutionCallback>, silent: Boolean) {
    silentRun.set(silent)
    val reply = try { run(code) } finally { silentRun.set(false) }
    callbacks.forEach { it.onExecuteReply(reply) }
  }

  /** Runs helper code silently and answers what it printed. */
  override fun evaluateSilently(code: String): String {
    var printed = ""
    execute(code, null, listOf(object : JupyterExecutionCallback { override fun onExecuteReply(message: JupyterMessage) { printed = message.stdout } }), true)
    return printed
  }

  fun shutdown() { process.destroy() }

  companion object {
    const val PYTHON = "/usr/bin/python3"
    private val DRIVER = JupyterNotebookSession::class.java.getResource("/standin/kernel.py")!!.readText()
  }
}
