// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat.outputs, written from this project's calls.
package com.intellij.jupyter.core.jupyter.nbformat.outputs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

/** One output in nbformat's JSON shape. */
open class JupyterOutput(val json: ObjectNode) {
  /** The text the output shows: a stream's text, else the "text/plain" of its data, else an error's name and value. */
  open val textForCopy: String
    get() = json.get("data")?.get("text/plain")?.let(::joined) ?: "${json.get("ename")?.asText()}: ${json.get("evalue")?.asText()}"

  companion object {
    fun joined(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText()
  }
}

class JupyterStreamOutput(json: ObjectNode) : JupyterOutput(json) {
  val text: List<String> get() = joined(json.get("text")).removeSuffix("\n").split("\n")
  override val textForCopy: String get() = joined(json.get("text"))
}

/** A cell's outputs: the nbformat "outputs" array. */
class JupyterOutputsBase(val schema: Any? = null, val json: ArrayNode = jackson.createArrayNode()) {
  val outputs: List<JupyterOutput> get() = json.map { of(it as ObjectNode) }

  /** Adds the output that [message] carries. */
  fun update(message: JupyterMessage) {
    fromMessage(message)?.let { json.add(it.json) }
  }

  companion object {
    private fun of(json: ObjectNode) = if (json.get("output_type")?.asText() == "stream") JupyterStreamOutput(json) else JupyterOutput(json)

    /** The output of an output message; an execute reply carries none. */
    fun fromMessage(message: JupyterMessage): JupyterOutput? {
      if (message.msgType == "execute_reply") return null
      val json = (message.content.deepCopy<JsonNode>() as ObjectNode).put("output_type", message.msgType)
      if (message.msgType == "execute_result") json.put("execution_count", message.executionCount)
      return of(json)
    }
  }
}
