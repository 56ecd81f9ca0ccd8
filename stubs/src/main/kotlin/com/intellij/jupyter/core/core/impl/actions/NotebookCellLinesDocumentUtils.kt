// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document

/** Edits of a notebook document by whole cells; each returns the cells the new text became. */
object NotebookCellLinesDocumentUtils {
  private fun cellCount(text: String) = text.split("\n").count { it.startsWith(NotebookCellLines.MARKER) }

  /** Replaces the cell (its header and text) with [text], which holds one or more cells. */
  fun replaceCell(document: Document, cellLines: NotebookCellLines, cell: NotebookCellLines.Interval, text: String): List<NotebookCellLines.Interval> {
    document.replaceString(document.getLineStartOffset(cell.lines.first), document.getLineEndOffset(cell.lines.last), text)
    return NotebookCellLines.get(document).intervals.drop(cell.ordinal).take(cellCount(text))
  }

  /** Inserts the cells of [text] before the cell at [index], or after the last cell when index is the cell count. */
  fun insertCells(document: Document, cellLines: NotebookCellLines, text: String, index: Int, select: Boolean): List<NotebookCellLines.Interval> {
    val intervals = cellLines.intervals
    when {
      intervals.isEmpty() -> document.replaceString(0, document.text.length, text)
      index < intervals.size -> document.insertString(document.getLineStartOffset(intervals[index].lines.first), text + "\n")
      else -> document.insertString(document.text.length, "\n" + text)
    }
    return NotebookCellLines.get(document).intervals.drop(index).take(cellCount(text))
  }
}
