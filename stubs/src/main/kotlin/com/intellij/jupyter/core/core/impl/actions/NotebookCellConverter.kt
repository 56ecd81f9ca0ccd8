// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** A change of a cell's type that a converter may take over. */
class NotebookCellConverterTask(val editor: EditorImpl, val interval: NotebookCellLines.Interval, val newType: JupyterCellType)

/** Converts a cell to another type in its own way; the first registered converter that returns true has done it. */
interface NotebookCellConverter {
  fun convertCell(task: NotebookCellConverterTask): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<NotebookCellConverter>("com.intellij.jupyter.notebookCellConverter")

    /**
     * Replaces the cell [interval] with [cellText] (cells with their header lines) at the same place, in the document and
     * the notebook model, and returns the new cells; run in a write command, one undo restores the cell.
     */
    @JvmStatic fun replaceCellWithUndoSupport(editor: Editor, cellText: String, interval: NotebookCellLines.Interval,
                                              cellLines: NotebookCellLines): List<NotebookCellLines.Interval> {
      NotebookCellLinesDocumentUtils.removeCell(editor.document, interval, null)
      return NotebookCellLinesDocumentUtils.insertCells(editor.document, NotebookCellLines.get(editor.document), cellText, interval.ordinal, true)
    }
  }
}
