/*
 * Replaces a variable cell with an ordinary code cell that holds the code the variable cell
 * generates. update shows the action only when the selected interval is a variable cell.
 * actionPerformed looks up the notebook, the Jupyter editor, the project, the cell at the
 * interval's ordinal and the edit helper, and stops silently if any of them is missing. It then
 * swaps the cell inside one named write command.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.api.generateCode
import com.intellij.dataspell.jupyter.customCells.variables.api.isVariableCell
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

private class JupyterVariableConvertToCodeAction private constructor() : AnAction() {
  override fun update(e: AnActionEvent) {
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext)
    if (interval != null && isVariableCell(interval)) {
      e.presentation.setEnabledAndVisible(true)
    }
    else {
      e.presentation.setEnabledAndVisible(false)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val selectedInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val notebook = e.getNotebookFile() ?: return
    val editor = e.dataContext.getJupyterEditor() ?: return
    val project = editor.project ?: return
    val cell = notebook.notebook.getCellOrNull(selectedInterval.ordinal) ?: return
    // If the cell generates no code, the new cell is created empty rather than the action
    // stopping.
    val cellText = cell.generateCode().orEmpty()
    val cellLinesHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
    val newCell = cellLinesHelper.makeCell(cellText, CellType.CODE) ?: return
    // The write command is named after the action's presentation text, and the replacement goes
    // through the undo-aware converter.
    WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<Nothing> {
      NotebookCellConverter.replaceCellWithUndoSupport(editor, newCell, selectedInterval, NotebookCellLines.get(editor))
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
