/*
 * Inserts a code cell below with the "dropdown" header, shown only while the dropdown variable
 * cell settings are enabled.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils.JupyterVariableCellDropdownSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookInsertVariableDropdownCellBelowAction : NotebookInsertVariableCellAction(ActionDestination.DOWN, "dropdown") {
  override fun isEnabled(): Boolean = JupyterVariableCellDropdownSettings.isEnabled()
}
