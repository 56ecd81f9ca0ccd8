/*
 * Defines the action that inserts a dropdown variable cell below, using
 * JupyterVariableCellDropdownProvider for the header, defaults and settings popup.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Passing DOWN leaves forceInsertDirection null, so the default below insertion applies, and
 * availability follows JupyterVariableCellDropdownSettings.
 */
internal class NotebookInsertVariableDropdownCellBelowAction : NotebookInsertVariableCellAction<JupyterVariableCellDropdownMetadata>(ActionDestination.DOWN, JupyterVariableCellDropdownProvider) {
  override fun isEnabled(): Boolean = JupyterVariableCellDropdownSettings.isEnabled()
}
