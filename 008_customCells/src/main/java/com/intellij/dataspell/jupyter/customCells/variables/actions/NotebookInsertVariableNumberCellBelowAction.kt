/*
 * Defines the action that inserts a number variable cell below, using
 * JupyterVariableCellNumberProvider for the header, defaults and settings popup.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Passing DOWN leaves forceInsertDirection null, so the default below insertion applies, and
 * availability follows JupyterVariableCellNumberSettings.
 */
internal class NotebookInsertVariableNumberCellBelowAction : NotebookInsertVariableCellAction<JupyterVariableCellNumberMetadata>(ActionDestination.DOWN, JupyterVariableCellNumberProvider) {
  override fun isEnabled(): Boolean = JupyterVariableCellNumberSettings.isEnabled()
}
