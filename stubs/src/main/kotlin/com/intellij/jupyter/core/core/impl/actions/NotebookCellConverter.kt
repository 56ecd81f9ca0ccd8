// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.command.WriteCommandAction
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

    /** Puts new cells ([newCellText], with header lines) in place of the cell as one undoable command; returns them. */
    @JvmStatic fun replaceCellWithUndoSupport(editor: EditorImpl, newCellText: String, interval: NotebookCellLines.Interval,
                                              cellLines: NotebookCellLines): List<NotebookCellLines.Interval> {
      var cells = emptyList<NotebookCellLines.Interval>()
      WriteCommandAction.writeCommandAction(editor.project!!).withName("Convert Cell").run<RuntimeException> {
        NotebookCellLinesDocumentUtils.removeCell(editor.document, interval, null)
        cells = NotebookCellLinesDocumentUtils.insertCells(editor.document, NotebookCellLines.get(editor.document), newCellText, interval.ordinal, false)
      }
      return cells
    }
  }
}
