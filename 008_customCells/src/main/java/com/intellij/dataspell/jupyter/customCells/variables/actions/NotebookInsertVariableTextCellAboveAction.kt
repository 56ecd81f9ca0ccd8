/*
 * Defines the action that inserts a text variable cell in the UP direction. The cell header,
 * default metadata and settings popup come from JupyterVariableCellTextProvider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextMetadata
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextProvider
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextSettings
import com.intellij.jupyter.core.jupyter.actions.ActionDestination

internal class NotebookInsertVariableTextCellAboveAction : NotebookInsertVariableCellAction<JupyterVariableCellTextMetadata>(ActionDestination.UP, JupyterVariableCellTextProvider) {
  /**
   * Enabled and visible only while the text settings report enabled and the base conditions hold.
   */
  override fun isEnabled(): Boolean = JupyterVariableCellTextSettings.isEnabled()
}
