/*
 * Inserts a code cell below with the "number" header, shown only while the number variable cell
 * settings are enabled.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.number.utils.JupyterVariableCellNumberSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

class NotebookInsertVariableNumberCellBelowAction : NotebookInsertVariableCellAction(ActionDestination.DOWN, "number") {
  override fun isEnabled(): Boolean = JupyterVariableCellNumberSettings.isEnabled()
}
