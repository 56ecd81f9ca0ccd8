/*
 * Defines the action that inserts a checkbox variable cell below, using
 * JupyterVariableCellCheckboxProvider for the header, defaults and settings popup.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Passing DOWN leaves forceInsertDirection null, so the default below insertion applies, and
 * availability follows JupyterVariableCellCheckboxSettings.
 */
internal class NotebookInsertVariableCheckboxCellBelowAction : NotebookInsertVariableCellAction<JupyterVariableCellCheckboxMetadata>(ActionDestination.DOWN, JupyterVariableCellCheckboxProvider) {
  override fun isEnabled(): Boolean = JupyterVariableCellCheckboxSettings.isEnabled()
}
