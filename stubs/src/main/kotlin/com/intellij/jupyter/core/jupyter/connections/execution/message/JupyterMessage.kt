// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.connections.execution.message, written from this project's calls.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode

/** The kernel's reply to one request, as the stand-in driver writes it. */
class JupyterMessage(val content: JsonNode, val executionCount: Int) {
  val stdout: String get() = content.get("stdout")?.asText().orEmpty()
  val stderr: String get() = content.get("stderr")?.asText().orEmpty()
  val result: String? get() = content.get("result")?.asText()
  val html: String? get() = content.get("html")?.asText()
  val error: JsonNode? get() = content.get("error")
}
