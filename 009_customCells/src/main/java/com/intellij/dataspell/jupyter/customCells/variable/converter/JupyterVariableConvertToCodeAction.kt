/*
 * An editor action that replaces the selected variable cell with a code cell holding code
 * generated from it. update shows the action only when a variable cell is selected.
 * actionPerformed gathers the interval, file, editor, project and cell, then generates the text
 * and builds the new cell. It then swaps the new cell in through the undo-aware converter inside a
 * write command.
 */
package com.intellij.dataspell.jupyter.customCells.variable.converter

import com.intellij.dataspell.jupyter.customCells.variable.codegen.generateCode
import com.intellij.dataspell.jupyter.customCells.variable.utils.isVariableCell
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
import com.intellij.util.ThrowableRunnable

internal class JupyterVariableConvertToCodeAction : AnAction() {
  override fun update(e: AnActionEvent) {
    val cellInterval: NotebookCellLines.Interval? = NotebookDataContext.getSelectedCellInterval(e.dataContext)
    if (cellInterval != null && cellInterval.isVariableCell()) {
      e.presentation.isEnabledAndVisible = true
    }
    else {
      e.presentation.isEnabledAndVisible = false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // If any piece of context is missing, the action stops without changing anything.
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val file = e.getNotebookFile() ?: return
    val editor = e.dataContext.getJupyterEditor() ?: return
    val project = editor.project ?: return
    val cell = file.notebook.getCellOrNull(interval.ordinal) ?: return
    // If the provider yields no code, the cell is still converted, but with empty text.
    val cellText = cell.generateCode() ?: ""
    val cellLinesHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
    val newCell = cellLinesHelper.makeCell(cellText, CellType.CODE) ?: return
    // Document changes need a write command, and the action's presentation text becomes the
    // command name.
    WriteCommandAction.writeCommandAction(project).withName(
      e.presentation.text
    ).run(ThrowableRunnable {
      NotebookCellConverter.replaceCellWithUndoSupport(
        editor,
        newCell,
        interval,
        NotebookCellLines.get(editor)
      )
    })
  }

  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
