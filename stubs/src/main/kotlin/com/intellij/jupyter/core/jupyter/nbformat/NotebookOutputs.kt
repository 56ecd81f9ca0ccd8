// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat, written from this project's calls:
// outputs of cells that our code writes, and the data of a display output.
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutput
import com.intellij.notebooks.visualization.NotebookIntervalPointer

/** Removes the outputs of the cell [pointer] points at. */
fun JupyterNotebook.clearCellOutput(pointer: NotebookIntervalPointer) {
  getCellByPointer(this, pointer)?.outputs?.json?.removeAll()
}

/** Tells the notebook's listeners that the outputs of the cell [pointer] points at changed. */
fun JupyterNotebook.outputUpdated(pointer: NotebookIntervalPointer) = notifyNotebookChanged(this)

/** The mime-typed data of a display output. */
class DisplayDataContainer(private val data: JsonNode) {
  val items: List<String> get() = data.fieldNames().asSequence().toList()
  fun getAsString(mimeType: String): String? = data.get(mimeType)?.let(JupyterOutput::joined)
}

class MimeType(val mimeType: String) {
  companion object {
    private val ACCEPTED = listOf("text/html", "image/svg+xml", "image/png", "text/markdown", "text/plain")

    /** The richest of the data's mime types that the editor shows (widgets are not). */
    fun getFirstAcceptableMimeTypeNotWidget(items: List<String>): MimeType? = ACCEPTED.firstOrNull { it in items }?.let(::MimeType)
  }
}
