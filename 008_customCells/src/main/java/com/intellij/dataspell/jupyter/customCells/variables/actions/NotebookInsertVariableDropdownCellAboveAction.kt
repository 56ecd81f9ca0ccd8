/*
 * Defines the action that inserts a dropdown variable cell in the UP direction. The cell header,
 * default metadata and settings popup all come from JupyterVariableCellDropdownProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

internal class NotebookInsertVariableDropdownCellAboveAction : NotebookInsertVariableCellAction<JupyterVariableCellDropdownMetadata>(ActionDestination.UP, JupyterVariableCellDropdownProvider) {
  /**
   * Enabled and visible only while the dropdown settings report enabled and the base conditions
   * hold.
   */
  override fun isEnabled(): Boolean = JupyterVariableCellDropdownSettings.isEnabled()
}
