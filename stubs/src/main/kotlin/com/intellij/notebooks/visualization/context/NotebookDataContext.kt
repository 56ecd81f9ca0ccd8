// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.context, written from this project's calls.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

object NotebookDataContext {
  /** The selected cell of the context's notebook editor. */
  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    dataContext.getData(CommonDataKeys.EDITOR)?.cellSelectionModel?.primarySelectedCell
}
