/*
 * Defines the action that inserts a number variable cell in the UP direction. The cell header,
 * default metadata and settings popup come from JupyterVariableCellNumberProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

internal class NotebookInsertVariableNumberCellAboveAction : NotebookInsertVariableCellAction<JupyterVariableCellNumberMetadata>(ActionDestination.UP, JupyterVariableCellNumberProvider) {
  /**
   * Enabled and visible only while the number settings report enabled and the base conditions
   * hold.
   */
  override fun isEnabled(): Boolean = JupyterVariableCellNumberSettings.isEnabled()
}
