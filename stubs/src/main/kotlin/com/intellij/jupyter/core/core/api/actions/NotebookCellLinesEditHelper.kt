// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.api.actions, written from this project's calls.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

/** Edits a notebook editor's cells: its document and the notebook's cells together. */
class NotebookCellLinesEditHelper private constructor(private val editor: Editor) {
  /** The text of a new cell: its header line ("#%%" and the header word) and its source. */
  fun makeCell(source: String, type: CellType, header: String?): String? {
    val word = header ?: if (type == CellType.CODE) "" else type.name.lowercase()
    return (if (word.isEmpty()) "#%%" else "#%% $word") + "\n" + source
  }

  /** Puts [cellsText] (cells with their header lines) in place of the cells [first]..[last] (none when last < first, at [first]). */
  fun replaceCells(first: Int, last: Int, cellsText: String, undoName: String): List<NotebookCellLines.Interval> {
    val notebook = editor.getNotebookOrNull() ?: return emptyList()
    UndoManager.record(editor, notebook, undoName)
    val document = editor.document
    val intervals = NotebookCellLines.get(document).intervals
    val lines = document.text.split("\n").toMutableList()
    val from = intervals.getOrNull(first)?.lines?.first ?: lines.size
    val to = if (last >= first) intervals[last].lines.last else from - 1
    val newLines = cellsText.split("\n")
    repeat(to - from + 1) { lines.removeAt(from) }
    lines.addAll(from, newLines)
    document.setText(lines.joinToString("\n"))
    val added = NotebookCellLines.get(document).intervals.filter { it.lines.first >= from && it.lines.last < from + newLines.size }
    repeat(last - first + 1) { notebook.cells.removeAt(first) }
    added.forEachIndexed { i, interval ->
      notebook.cells.add(first + i, JupyterCell.create(JupyterCellTypeProvider.providerByHeader(interval.header).jupyterCellType,
                                                       interval.getContentText(document)))
    }
    return added
  }

  companion object {
    @JvmStatic fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? = editor.getNotebookOrNull()?.let { NotebookCellLinesEditHelper(editor) }
  }
}
