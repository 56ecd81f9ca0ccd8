// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization, written from this project's calls.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/** The cells of a notebook document: each starts at a header line "#%%" or "#%% <word>" and runs to the next one. */
class NotebookCellLines private constructor(val document: Document) {
  /** One cell: [lines] holds its header line and its text lines; [header] is the header's word ("" for "#%%"). */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val header: String) {
    fun getContentText(file: VirtualFile): String {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return ""
      return getContentText(document)
    }

    fun getContentText(document: Document): String {
      if (lines.last <= lines.first) return ""
      return document.text.substring(document.getLineStartOffset(lines.first + 1), document.getLineEndOffset(lines.last))
    }
  }

  val intervals: List<Interval>
    get() {
      val text = document.text.split("\n")
      val starts = text.indices.filter { text[it].startsWith(MARKER) }
      return starts.mapIndexed { i, start ->
        val header = text[start].removePrefix(MARKER).trim()
        val type = when (header) { "markdown" -> CellType.MARKDOWN; "raw" -> CellType.RAW; else -> CellType.CODE }
        Interval(i, type, start..((starts.getOrNull(i + 1) ?: text.size) - 1), header)
      }
    }

  /** The intervals from the one that holds [line] on. */
  fun intervalsIterator(line: Int): ListIterator<Interval> {
    val all = intervals
    val index = all.indexOfFirst { line in it.lines }
    check(index >= 0) { "no cell at line $line" }
    return all.listIterator(index)
  }

  companion object {
    const val MARKER = "#%%"

    fun get(document: Document): NotebookCellLines = NotebookCellLines(document)
    fun get(editor: Editor): NotebookCellLines = NotebookCellLines(editor.document)
    fun hasSupport(document: Document): Boolean = document.text.startsWith(MARKER)
    fun hasSupport(editor: Editor): Boolean = hasSupport(editor.document)
  }
}

/** Points at a cell of an editor; the stand-in keeps the cell's ordinal. */
/** Points at a cell of an editor: it follows its notebook cell when cells move and gives null once that cell is gone. */
class NotebookIntervalPointer(private val document: Document, private val ordinal: Int) {
  private val cell: JupyterCell? = notebookOf(document)?.cells?.getOrNull(ordinal)

  fun get(): NotebookCellLines.Interval? {
    val index = if (cell == null) ordinal else notebookOf(document)?.cells?.indexOfFirst { it === cell }?.takeIf { it >= 0 } ?: return null
    return NotebookCellLines.get(document).intervals.getOrNull(index)
  }

  private companion object {
    fun notebookOf(document: Document): JupyterNotebook? =
      FileDocumentManager.getInstance().getFile(document)?.let { BackedNotebookVirtualFile.takeIfBacked(it)?.notebookOrNull }
  }
}

class NotebookIntervalPointerFactory private constructor(private val document: Document) {
  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer = NotebookIntervalPointer(document, interval.ordinal)
  fun getForOrdinalIfExists(ordinal: Int): NotebookIntervalPointer? = NotebookCellLines.get(document).intervals.getOrNull(ordinal)?.let(::create)

  companion object {
    fun get(editor: Editor): NotebookIntervalPointerFactory = NotebookIntervalPointerFactory(editor.document)
    fun get(project: Project, document: Document): NotebookIntervalPointerFactory = NotebookIntervalPointerFactory(document)
    fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? = get(editor)
  }
}

fun Editor.getCellByOrdinal(ordinal: Int): NotebookCellLines.Interval = NotebookCellLines.get(this).intervals[ordinal]
