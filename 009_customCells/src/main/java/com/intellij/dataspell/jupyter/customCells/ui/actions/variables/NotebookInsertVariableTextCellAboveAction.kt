/*
 * Inserts a code cell above with the "text" header, shown only while the text variable cell
 * settings are enabled.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.text.utils.JupyterVariableCellTextSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookInsertVariableTextCellAboveAction: NotebookInsertVariableCellAction(ActionDestination.UP, "text") {
  override fun isEnabled(): Boolean = JupyterVariableCellTextSettings.isEnabled()
}
