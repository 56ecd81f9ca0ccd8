/*
 * Inserts a code cell whose header comes from the provider, then turns it into a typed variable
 * cell. After insertion, the new interval's ordinal is used to find the notebook cell, which gets
 * the provider's default metadata before its settings popup opens. Availability combines the base
 * updater's checks with the subclass's isEnabled(). Each concrete subclass supplies only a
 * direction and a provider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl

abstract class NotebookInsertVariableCellAction<T : Any>(direction: ActionDestination,
                                                   val provider: JupyterVariableCellProvider.Typed<T>,
) : NotebookInsertCellAction(CellType.CODE, provider.cellHeader) {

  // Inserting below is the default, so only other directions are forced.
  override val forceInsertDirection: ActionDestination? = direction.takeIf { it != ActionDestination.DOWN }

  protected abstract fun isEnabled(): Boolean

  override fun createActionUpdater(): JupyterActonUpdater =
    super.createActionUpdater()
      .derive {
        // The added provider ignores both of its arguments, so availability depends only on
        // isEnabled() at this level.
        addEnabledAndVisibleProvider { _, _ -> isEnabled() }
      }

  /**
   * Returns quietly if the editor has no notebook file, that file has no notebook, or no cell
   * exists at interval.ordinal.
   */
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    val notebookFile = editor.getNotebookFileOrNull() ?: return
    val notebook = notebookFile.notebookOrNull ?: return
    val cell = notebook.getCell(interval.ordinal) ?: return
    // Metadata is written first, and the popup is then opened with the cell and null for both of
    // its other arguments.
    provider.setMetadata(cell, provider.defaultMetadata)
    provider.showSettingsPopup(cell, null, null)
  }
}
