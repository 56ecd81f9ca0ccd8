/*
 * Inserts a code cell above with the "checkbox" header, shown only while the checkbox variable
 * cell settings are enabled.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils.JupyterVariableCellCheckboxSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookInsertVariableCheckboxCellAboveAction : NotebookInsertVariableCellAction(ActionDestination.UP, "checkbox") {
  override fun isEnabled(): Boolean = JupyterVariableCellCheckboxSettings.isEnabled()
}
