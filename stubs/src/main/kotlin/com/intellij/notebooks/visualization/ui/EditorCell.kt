// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.ui, written from this project's calls.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.impl.EditorImpl

/** A cell of a notebook editor. */
class EditorCell(val editor: EditorImpl, val intervalPointer: NotebookIntervalPointer) {
  val interval: NotebookCellLines.Interval get() = intervalPointer.get() ?: error("the cell is gone")
}
