// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

object NotebookCellConverter {
  /**
   * Replaces the cell [interval] with [cellText] (a header line and the source) at the same place, in the document and
   * the notebook model; run in a write command, one undo restores the cell.
   */
  fun replaceCellWithUndoSupport(editor: Editor, cellText: String, interval: NotebookCellLines.Interval, cellLines: NotebookCellLines) {
    NotebookCellLinesDocumentUtils.removeCell(editor.document, interval, null)
    NotebookCellLinesDocumentUtils.insertCells(editor.document, NotebookCellLines.get(editor.document), cellText, interval.ordinal, true)
  }
}
