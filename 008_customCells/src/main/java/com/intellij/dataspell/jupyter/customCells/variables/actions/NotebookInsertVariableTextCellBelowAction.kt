/*
 * Defines the action that inserts a text variable cell below, using
 * JupyterVariableCellTextProvider for the header, defaults and settings popup.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextMetadata
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextProvider
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/**
 * Passing DOWN leaves forceInsertDirection null, so the default below insertion applies, and
 * availability follows JupyterVariableCellTextSettings.
 */
internal class NotebookInsertVariableTextCellBelowAction : NotebookInsertVariableCellAction<JupyterVariableCellTextMetadata>(ActionDestination.DOWN, JupyterVariableCellTextProvider) {
  override fun isEnabled(): Boolean = JupyterVariableCellTextSettings.isEnabled()
}
