// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.connections.execution, written from this project's calls.
package com.intellij.jupyter.core.jupyter.connections.execution

import java.util.Base64

/** How a task ended. */
sealed class JupyterTaskExecutorResult {
  object FinishedSuccessfully : JupyterTaskExecutorResult()
  class Failed(val message: String? = null) : JupyterTaskExecutorResult()
  object Aborted : JupyterTaskExecutorResult()

  override fun toString(): String = javaClass.simpleName
}

/** Builds Python code for the kernel. */
object JupyterCodeWrapper {
  /** A Python string literal holding [text]. */
  @JvmStatic fun wrapString(text: String): String =
    "'" + text.flatMap { c -> when (c) { '\\' -> "\\\\".toList(); '\'' -> "\\'".toList(); '\n' -> "\\n".toList(); '\r' -> "\\r".toList(); else -> listOf(c) } }.joinToString("") + "'"

  /** Code that raises an exception with [message]. */
  @JvmStatic fun raisePythonException(message: String): String = "raise Exception(${wrapString(message)})"

  /** Code that reads CSV [bytes] (sent as base64) into a DataFrame: a new [variableName] or rows appended to it. */
  @JvmStatic fun addOrCreateTableDataFrame(variableName: String, bytes: ByteArray, create: Boolean): String {
    val frame = "__import__('pandas').read_csv(__import__('io').BytesIO(__import__('base64').b64decode('${Base64.getEncoder().encodeToString(bytes)}')))"
    return if (create) "$variableName = $frame"
    else "$variableName = __import__('pandas').concat([$variableName, $frame], ignore_index=True)"
  }
}
