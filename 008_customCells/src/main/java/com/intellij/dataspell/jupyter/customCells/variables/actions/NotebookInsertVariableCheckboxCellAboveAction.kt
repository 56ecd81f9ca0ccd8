/*
 * Defines the action that inserts a checkbox variable cell in the UP direction. The cell header,
 * default metadata and settings popup all come from JupyterVariableCellCheckboxProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

internal class NotebookInsertVariableCheckboxCellAboveAction : NotebookInsertVariableCellAction<JupyterVariableCellCheckboxMetadata>(ActionDestination.UP, JupyterVariableCellCheckboxProvider) {
  /**
   * Enabled and visible only while the checkbox settings report enabled and the base conditions
   * hold.
   */
  override fun isEnabled(): Boolean = JupyterVariableCellCheckboxSettings.isEnabled()
}
