/*
 * Base for actions that insert a new code cell titled with the provider's cell header and turn it
 * into a variable cell. After the inherited insertion, onCellInserted finds the new cell by its
 * ordinal, writes the provider's default metadata, then opens the cell's settings popup with no
 * anchor. Subclasses decide availability through isEnabled, and the updater also requires a Python
 * notebook.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.getNotebook
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.python.PythonLanguage
import kotlinx.coroutines.CoroutineScope

abstract class NotebookInsertVariableCellAction<T : Any>(direction: ActionDestination, val provider: JupyterVariableCellProvider.Typed<T>)
  : NotebookInsertCellAction(CellType.CODE, provider.cellHeader) {

  /**
   * DOWN maps to null, which leaves the direction to the base action; any other direction is
   * forced.
   */
  override val forceInsertDirection: ActionDestination? = if (direction == ActionDestination.DOWN) null else direction

  protected abstract fun isEnabled(): Boolean

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { _, event ->
        isEnabled() && (getNotebook(event.dataContext)?.language?.isKindOf(PythonLanguage.getInstance()) == true)
      }
    }
  }

  override fun onCellInserted(scope: CoroutineScope, editor: EditorImpl, interval: NotebookCellLines.Interval) {
    // If the file, the notebook or the cell at the interval's ordinal is absent, the inserted cell
    // stays a plain code cell.
    val cell = editor.getNotebookFileOrNull()?.notebookOrNull?.getCell(interval.ordinal) ?: return
    provider.setMetadata(cell, provider.defaultMetadata)
    provider.showSettingsPopup(cell, anchorComponent = null, anchorPoint = null)
  }
}
