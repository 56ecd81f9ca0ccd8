// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.connections.execution.message, written from this project's calls.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode

/**
 * The kernel's reply to one request, as the stand-in driver writes it ([msgType] "execute_reply"), or one output of it
 * ("stream", "execute_result", "display_data", "error") with the content of nbformat's output of that type.
 */
class JupyterMessage(val content: JsonNode, val executionCount: Int, val msgType: String = "execute_reply") {
  /**
   * A real Jupyter execute_reply holds no outputs, which arrive as separate messages; this stub's
   * reply carries them.
   */
  val stdout: String get() = content.get("stdout")?.asText().orEmpty()
  val stderr: String get() = content.get("stderr")?.asText().orEmpty()
  val result: String? get() = content.get("result")?.asText()
  val html: String? get() = content.get("html")?.asText()
  val error: JsonNode? get() = content.get("error")
}

enum class JupyterKernelState { BUSY, IDLE, ERROR }

/** The kernel's status after a request. */
class JupyterStatusMessage(val executionState: JupyterKernelState)

enum class JupyterMessageType(val value: String) { DISPLAY_DATA("display_data") }

enum class JupyterMessageChannel { IOPUB }

class JupyterMessageHeader(val parent: JupyterMessage?, val type: JupyterMessageType)

fun createHeader(parent: JupyterMessage?, type: JupyterMessageType) = JupyterMessageHeader(parent, type)

/** The protocol the stand-in's messages follow: nbformat 4 outputs. */
fun createProtocolSchema(): String = "nbformat-4"

/** Builds a message that our code makes itself (not sent to a kernel). */
class JupyterMessageBuilderBase(private val header: JupyterMessageHeader, private val content: JsonNode,
                                private val channel: JupyterMessageChannel, private val schema: String) {
  fun build() = JupyterMessage(content, 0, header.type.value)
}
