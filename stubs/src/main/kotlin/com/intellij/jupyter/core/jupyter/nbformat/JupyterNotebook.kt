// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat, written from this project's calls.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.V4JupyterOutputSchema
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A cell's metadata object. */
class JupyterCellMetadata(val json: ObjectNode) {
  fun getJsonNode(key: String): JsonNode? = json.get(key)
  fun getObject(key: String): JupyterCellMetadata? = (json.get(key) as? ObjectNode)?.let { JupyterCellMetadata(it) }
  fun getString(key: String): String? = json.get(key)?.takeIf { it.isTextual }?.asText()
}

/**
 * One cell of the .ipynb JSON. A type other than code, markdown and raw is saved as a code cell with
 * metadata "jupyter_cell_type" (the stand-in's way to keep the file valid nbformat).
 */
class JupyterCell(val json: ObjectNode) {
  val metadata = JupyterCellMetadata(json.get("metadata") as? ObjectNode ?: json.putObject("metadata"))
  var cellTypeProvider: JupyterCellTypeProvider = JupyterCellTypeProvider.providerByType(
    metadata.getJsonNode(CUSTOM_TYPE_KEY)?.asText()?.let { JupyterCellType(it.uppercase()) } ?: JupyterCellType.fromJson(json.get("cell_type")?.asText()))
  val cellType: JupyterCellType get() = cellTypeProvider.jupyterCellType
  /** Setting it changes the cell's text in the open editor too; the notebook's change listeners hear of it. */
  var source: String = json.get("source")?.let { s -> if (s.isArray) s.joinToString("") { it.asText() } else s.asText() } ?: ""
    set(value) {
      if (field == value) return
      field = value
      changed(sourceChanged = true)
    }

  /** The nbformat cell id; one is made for a cell that has none. */
  val id: String get() = json.get("id")?.asText() ?: java.util.UUID.randomUUID().toString().take(8).also { json.put("id", it) }

  /** The cell's position in its notebook. */
  val index: Int? get() = BackedNotebookVirtualFile.loadedNotebooks().firstNotNullOfOrNull { n -> n.cells.indexOfFirst { it === this }.takeIf { it >= 0 } }

  fun getMetadata(key: String): JsonNode? = metadata.json.get(key)
  fun setMetadata(key: String, value: JsonNode) { metadata.json.set<JsonNode>(key, value); changed(sourceChanged = false) }
  fun removeMetadata(key: String) { metadata.json.remove(key); changed(sourceChanged = false) }

  /** Tells the cell's notebook: its editor's document takes a new source, its listeners hear NotebookChanged. */
  private fun changed(sourceChanged: Boolean) {
    val notebook = BackedNotebookVirtualFile.loadedNotebooks().firstOrNull { n -> n.cells.any { it === this } } ?: return
    if (sourceChanged) {
      val document = FileDocumentManager.getInstance().documents.entries.firstOrNull { it.key.toNioPath().toFile() == notebook.file }?.value
      val interval = document?.let { NotebookCellLines.get(it).intervals.getOrNull(notebook.cells.indexOfFirst { it === this }) }
      if (document != null && interval != null && interval.getContentText(document) != source) {
        val start = document.getLineEndOffset(interval.lines.first)
        document.replaceString(if (interval.lines.last > interval.lines.first) start + 1 else start,
                               document.getLineEndOffset(interval.lines.last), if (interval.lines.last > interval.lines.first) source else "\n$source")
      }
    }
    notifyNotebookChanged(notebook)
  }

  /** The cell's outputs (code cells), in nbformat's shape; null when the cell has none. */
  var outputs: JupyterOutputsBase?
    get() = (json.get("outputs") as? ArrayNode)?.let { JupyterOutputsBase(V4JupyterOutputSchema, it) }
    set(value) { if (value == null) json.remove("outputs") else json.set<JsonNode>("outputs", value.json) }

  /** Writes the source and the type into the JSON. */
  fun toJson(): ObjectNode {
    val lines = source.split("\n")
    json.putArray("source").apply { lines.forEachIndexed { i, l -> add(if (i < lines.size - 1) "$l\n" else l) } }
    val type = cellType
    if (type in JupyterCellType.standard) metadata.json.remove(CUSTOM_TYPE_KEY) else metadata.json.put(CUSTOM_TYPE_KEY, type.jsonName)
    json.put("cell_type", if (type in JupyterCellType.standard) type.jsonName else "code")
    if (json.get("cell_type").asText() == "code") { if (!json.has("outputs")) json.putArray("outputs"); if (!json.has("execution_count")) json.putNull("execution_count") }
    else { json.remove("outputs"); json.remove("execution_count") }
    return json
  }

  companion object {
    const val CUSTOM_TYPE_KEY = "jupyter_cell_type"

    fun create(type: JupyterCellType, source: String): JupyterCell =
      JupyterCell(jackson.createObjectNode().put("cell_type", "code").apply { putObject("metadata") }).also {
        it.cellTypeProvider = JupyterCellTypeProvider.providerByType(type)
        it.source = source
      }
  }
}

/** Converts a notebook after it is read and a copy of it before it is written. */
interface JupyterNotebookConverter {
  fun convertAfterLoading(notebook: JupyterNotebook)
  fun convertBeforeSave(notebookCopy: JupyterNotebook)

  companion object {
    val EP_NAME = ExtensionPointName<JupyterNotebookConverter>("com.intellij.jupyter.notebookConverter")
  }
}

class EventDispatcher<L> {
  val listeners = CopyOnWriteArrayList<L>()
  fun addListener(listener: L) { listeners.add(listener) }
  /** Listens until [parentDisposable] is disposed. */
  fun addListener(listener: L, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
  fun removeListener(listener: L) { listeners.remove(listener) }
}

class JupyterNotebookListeners {
  val changeListeners = EventDispatcher<JupyterChangeListener>()
}

fun interface JupyterChangeListener {
  fun onEvent(event: JupyterEvent)
}

open class JupyterEvent(val notebook: JupyterNotebook)

class NotebookChanged(notebook: JupyterNotebook) : JupyterEvent(notebook)

fun notifyNotebookChanged(notebook: JupyterNotebook) {
  notebook.listeners.changeListeners.listeners.forEach { it.onEvent(NotebookChanged(notebook)) }
}

fun getCellByPointer(notebook: JupyterNotebook, pointer: NotebookIntervalPointer): JupyterCell? =
  pointer.get()?.let { notebook.getCellOrNull(it.ordinal) }

/** A notebook read from its .ipynb JSON; the registered converters run after reading and on a copy before [save]. */
class JupyterNotebook private constructor(val file: File, val json: ObjectNode, convert: Boolean) {
  constructor(file: File) : this(file, jackson.readTree(file) as ObjectNode, true)

  val cells: MutableList<JupyterCell> = (json.get("cells") as? ArrayNode)?.map { JupyterCell(it as ObjectNode) }?.toMutableList() ?: mutableListOf()
  val listeners = JupyterNotebookListeners()
  val version: Int get() = json.get("nbformat")?.asInt() ?: 4

  init {
    if (convert) JupyterNotebookConverter.EP_NAME.getExtensionList().forEach { it.convertAfterLoading(this) }
  }

  var language: Language = Language(languageIdOf(json))
    set(value) {
      field = value
      val meta = json.with("metadata").with("kernelspec")
      meta.put("language", value.id.removePrefix("Jupyter").lowercase())
      listeners.changeListeners.listeners.forEach { it.onEvent(JupyterEvent(this)) }
    }

  fun computeCells(): List<JupyterCell> = cells.toList()
  fun cellsCount(): Int = cells.size
  fun getCell(index: Int): JupyterCell = cells[index]
  fun getCellOrNull(index: Int): JupyterCell? = cells.getOrNull(index)

  private fun syncJson() {
    val array = json.putArray("cells")
    cells.forEach { array.add(it.toJson()) }
  }

  fun save() {
    syncJson()
    val copy = JupyterNotebook(file, json.deepCopy(), false)
    JupyterNotebookConverter.EP_NAME.getExtensionList().forEach { it.convertBeforeSave(copy) }
    copy.syncJson()
    jackson.writerWithDefaultPrettyPrinter().writeValue(file, copy.json)
  }

  companion object {
    /** "python" in the kernel spec or language info gives the notebook language "JupyterPython". */
    private fun languageIdOf(json: ObjectNode): String {
      val meta = json.get("metadata")
      val name = meta?.get("kernelspec")?.get("language")?.asText() ?: meta?.get("language_info")?.get("name")?.asText() ?: "python"
      return "Jupyter" + name.replaceFirstChar { it.uppercase() }
    }
  }
}
