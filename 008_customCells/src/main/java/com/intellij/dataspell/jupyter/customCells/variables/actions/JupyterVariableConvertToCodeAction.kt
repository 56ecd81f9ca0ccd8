/*
 * Replaces a selected variable cell with a code cell containing the code that the variable cell
 * generates. update shows the action only when the selected interval is a variable cell.
 * actionPerformed builds the new code cell through the editor's edit helper. It swaps the cell in
 * inside a write command named after the action's text, so the replacement can be undone as one
 * step.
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

internal class JupyterVariableConvertToCodeAction private constructor() : AnAction() {

  override fun update(e: AnActionEvent) {
    val cellInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext)

    if (cellInterval != null && cellInterval.isVariableCell()) {
      e.presentation.isEnabledAndVisible = true
      return
    }


    e.presentation.isEnabledAndVisible = false
  }

  override fun actionPerformed(e: AnActionEvent) {
    val cellInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val file = getNotebookFile(e) ?: return
    val editor = e.dataContext.getJupyterEditor() ?: return
    val project = editor.project ?: return
    val cell = file.notebook.getCellOrNull(cellInterval.ordinal) ?: return
    // If the cell generates no code, the variable cell is still replaced, but by an empty code
    // cell.
    val cellText = cell.generateCode() ?: ""

    // Without an edit helper for this editor, nothing is changed.
    val codeCell = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(cellText, CellType.CODE) ?: return

    WriteCommandAction.writeCommandAction(project)
      .withName(e.presentation.text)
      .run<RuntimeException> {
        // The replacement edits the document, so it must run inside this write command.
        NotebookCellConverter.replaceCellWithUndoSupport(editor, codeCell, cellInterval, NotebookCellLines.get(editor))
      }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update only reads the data context, so it runs on a background thread.
    return ActionUpdateThread.BGT
  }
}
