/*
 * Inserts a code cell below with the "text" header, shown only while the text variable cell
 * settings are enabled.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.text.utils.JupyterVariableCellTextSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookInsertVariableTextCellBelowAction: NotebookInsertVariableCellAction(ActionDestination.DOWN, "text") {
  override fun isEnabled(): Boolean = JupyterVariableCellTextSettings.isEnabled()
}
