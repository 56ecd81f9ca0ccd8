// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.notebooks.visualization.NotebookCellLines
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

    /** Puts [newCellText] in place of the cell as one undoable edit; returns the new cells. */
    @JvmStatic fun replaceCellWithUndoSupport(editor: EditorImpl, newCellText: String, interval: NotebookCellLines.Interval,
                                              cellLines: NotebookCellLines): List<NotebookCellLines.Interval> =
      NotebookCellLinesEditHelper.getOrNull(editor)?.replaceCells(interval.ordinal, interval.ordinal, newCellText, "Convert Cell").orEmpty()
  }
}
