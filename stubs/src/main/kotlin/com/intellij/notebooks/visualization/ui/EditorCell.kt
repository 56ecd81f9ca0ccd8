// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.ui, written from this project's calls.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.ui.ObservableProperty
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

/**
 * A cell of a notebook editor: where it is, whether it is selected or under the mouse, its last execution. Disposed
 * when the editor drops it (its cell is gone).
 */
class EditorCell(val editor: EditorImpl, val intervalPointer: NotebookIntervalPointer) : Disposable {
  val intervalOrNull: NotebookCellLines.Interval? get() = intervalPointer.get()
  val interval: NotebookCellLines.Interval get() = intervalOrNull ?: error("the cell is gone")
  val isSelected = ObservableProperty(false)
  val isHovered = ObservableProperty(false)
  val executionStatus = ObservableProperty(ExecutionStatus())

  override fun dispose() {}
}

/** What the editor shows for a cell's input. */
abstract class EditorCellViewComponent : Disposable {
  abstract val component: JComponent
  override fun dispose() {}
}
