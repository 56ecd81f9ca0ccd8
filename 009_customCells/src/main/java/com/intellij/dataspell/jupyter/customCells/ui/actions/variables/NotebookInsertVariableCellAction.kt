/*
 * Base for actions that insert a code cell in a fixed direction, passing cellHeader to
 * NotebookInsertCellAction. It is enabled and visible only while the subclass's isEnabled returns
 * true.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType

abstract class NotebookInsertVariableCellAction(direction: ActionDestination, cellHeader: String) : NotebookInsertCellAction(CellType.CODE, cellHeader) {
  /**
   * Pins the insert direction to the one given to the constructor.
   */
  protected override val forceInsertDirection: ActionDestination? = direction

  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addEnabledAndVisibleProvider { _, _ -> isEnabled() }
  }

  protected abstract fun isEnabled(): Boolean
}
