// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.context, written from this project's calls.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object NotebookDataContext {
  /** The selected cell of the notebook editor. */
  @JvmField val SELECTED_CELL: DataKey<NotebookCellLines.Interval> = DataKey.create("notebook.selected.cell")

  @JvmStatic fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? = dataContext.getData(SELECTED_CELL)
}
