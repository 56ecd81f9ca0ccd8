// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat, written from this project's calls.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class JupyterCellTypeProvider(var jupyterCellType: JupyterCellType)

class JupyterCell(val json: ObjectNode) {
  val cellTypeProvider = JupyterCellTypeProvider(JupyterCellType.fromJson(json.get("cell_type")?.asText()))
  var source: String = json.get("source")?.let { s -> if (s.isArray) s.joinToString("") { it.asText() } else s.asText() } ?: ""
}

class EventDispatcher<L> {
  val listeners = CopyOnWriteArrayList<L>()
  fun addListener(listener: L) { listeners.add(listener) }
  fun removeListener(listener: L) { listeners.remove(listener) }
}

class JupyterNotebookListeners {
  val changeListeners = EventDispatcher<JupyterChangeListener>()
}

fun interface JupyterChangeListener {
  fun onEvent(event: JupyterEvent)
}

class JupyterEvent(val notebook: JupyterNotebook)

/** A notebook read from its .ipynb JSON; cells and language, written back by [save]. */
class JupyterNotebook(val file: File) {
  private val json = mapper.readTree(file) as ObjectNode
  val cells: MutableList<JupyterCell> = (json.get("cells") as? ArrayNode)?.map { JupyterCell(it as ObjectNode) }?.toMutableList() ?: mutableListOf()
  val listeners = JupyterNotebookListeners()

  var language: Language = Language(languageIdOf(json))
    set(value) {
      field = value
      val meta = json.with("metadata").with("kernelspec")
      meta.put("language", value.id.removePrefix("Jupyter").lowercase())
      listeners.changeListeners.listeners.forEach { it.onEvent(JupyterEvent(this)) }
    }

  fun computeCells(): List<JupyterCell> = cells.toList()

  fun save() {
    val array = json.putArray("cells")
    for (cell in cells) {
      val lines = cell.source.split("\n")
      cell.json.putArray("source").apply { lines.forEachIndexed { i, l -> add(if (i < lines.size - 1) "$l\n" else l) } }
      array.add(cell.json)
    }
    mapper.writerWithDefaultPrettyPrinter().writeValue(file, json)
  }

  companion object {
    private val mapper = jacksonObjectMapper()

    /** "python" in the kernel spec or language info gives the notebook language "JupyterPython". */
    private fun languageIdOf(json: ObjectNode): String {
      val meta = json.get("metadata")
      val name = meta?.get("kernelspec")?.get("language")?.asText() ?: meta?.get("language_info")?.get("name")?.asText() ?: "python"
      return "Jupyter" + name.replaceFirstChar { it.uppercase() }
    }
  }
}
