// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls:
// cell insertion and removal that change the notebook editor's document and the notebook model together.
package com.intellij.jupyter.core.core.impl.actions

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

object NotebookCellLinesDocumentUtils {
  private fun notebookOf(document: Document): JupyterNotebook? =
    FileDocumentManager.getInstance().getFile(document)?.let { BackedNotebookVirtualFile.takeIfBacked(it)?.notebookOrNull }

  /** Inserts the cells of [cellsText] before the cell [ordinal] (or at the end) and returns their intervals. */
  fun insertCells(document: Document, cellLines: NotebookCellLines, cellsText: String, ordinal: Int, select: Boolean): List<NotebookCellLines.Interval> {
    val intervals = cellLines.intervals
    val before = intervals.getOrNull(ordinal)
    if (before != null) document.insertString(document.getLineStartOffset(before.lines.first), cellsText + "\n")
    else document.insertString(document.text.length, "\n" + cellsText)
    val inserted = NotebookCellLines.get(document).intervals.subList(ordinal, ordinal + cellsText.lines().count { it.startsWith(NotebookCellLines.MARKER) })
    notebookOf(document)?.let { notebook ->
      inserted.forEachIndexed { i, interval ->
        val type = JupyterCellTypeProvider.providerByHeader(interval.header).jupyterCellType
        notebook.cells.add(ordinal + i, JupyterCell.create(type, interval.getContentText(document)))
      }
    }
    return inserted
  }

  /** Replaces the cell [cell] by the cells of [cellsText]: the model's cell takes the first one's type and source, the others follow it. */
  fun replaceCell(document: Document, cellLines: NotebookCellLines, cell: NotebookCellLines.Interval, cellsText: String): List<NotebookCellLines.Interval> {
    document.replaceString(document.getLineStartOffset(cell.lines.first), document.getLineEndOffset(cell.lines.last), cellsText)
    val replaced = NotebookCellLines.get(document).intervals.subList(cell.ordinal, cell.ordinal + cellsText.lines().count { it.startsWith(NotebookCellLines.MARKER) })
    notebookOf(document)?.let { notebook ->
      replaced.forEachIndexed { i, interval ->
        val type = JupyterCellTypeProvider.providerByHeader(interval.header)
        val source = interval.getContentText(document)
        if (i == 0) notebook.getCell(cell.ordinal).let { it.cellTypeProvider = type; it.source = source }
        else notebook.cells.add(cell.ordinal + i, JupyterCell.create(type.jupyterCellType, source))
      }
    }
    return replaced
  }

  /** Removes the cell [interval] from the document and the model. */
  fun removeCell(document: Document, interval: NotebookCellLines.Interval, pointerFactory: NotebookIntervalPointerFactory?) {
    val start = document.getLineStartOffset(interval.lines.first)
    val end = document.getLineEndOffset(interval.lines.last)
    if (interval.lines.first > 0) document.replaceString(start - 1, end, "")
    else document.replaceString(start, minOf(end + 1, document.text.length), "")
    notebookOf(document)?.cells?.removeAt(interval.ordinal)
  }
}

/** The cells of [intervals] as they are now (their JSON, outputs included). */
class NotebookCellsContents(val editor: Editor, val intervals: List<NotebookCellLines.Interval>) {
  val cells: List<ObjectNode> = intervals.mapNotNull { editor.getNotebook()?.getCellOrNull(it.ordinal)?.toJson()?.deepCopy() }

  private fun Editor.getNotebook() = FileDocumentManager.getInstance().getFile(document)?.let { BackedNotebookVirtualFile.takeIfBacked(it)?.notebookOrNull }
}

/** Undone, gives the cells of [contents] their outputs back. */
class RemoveOutputsUndoableAction(private val editor: Editor, private val contents: NotebookCellsContents) : UndoableAction {
  override fun undo() {
    val notebook = FileDocumentManager.getInstance().getFile(editor.document)?.let { BackedNotebookVirtualFile.takeIfBacked(it)?.notebookOrNull } ?: return
    contents.intervals.zip(contents.cells).forEach { (interval, json) ->
      notebook.getCellOrNull(interval.ordinal)?.json?.set<ObjectNode>("outputs", json.get("outputs")?.deepCopy())
    }
  }
}
