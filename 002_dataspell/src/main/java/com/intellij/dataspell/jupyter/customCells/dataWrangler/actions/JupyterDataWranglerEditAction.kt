/*
 * The update method shows the action only when the selected cell is of the Data Wrangler type, and
 * actionPerformed launches openFromDataWranglerCell in the event's coroutine scope. That method
 * builds a notebook context from the editor, the input variable and the stored column info, then
 * opens a new session in the project's sessions.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.actions

import com.intellij.dataWrangler.DataWranglerSession
import com.intellij.dataWrangler.DataWranglerSessions
import com.intellij.dataWrangler.TransformationStepsManager
import com.intellij.dataWrangler.jupyterPython.engine.JupyterPyDataWranglerNotebookContext
import com.intellij.dataWrangler.jupyterPython.engine.PandasDataFrameType
import com.intellij.dataWrangler.operations.TransformationStep
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.dataWrangler.getDataWranglerMetadata
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch

/** Opens the selected Data Wrangler cell in Data Wrangler, with the cell's input frame and steps. */
class JupyterDataWranglerEditAction : AnAction() {
  override fun update(e: AnActionEvent) {
    // Enabled and visible are set together, so for any other cell type the action is hidden rather
    // than greyed out.
    e.presentation.isEnabledAndVisible = e.dataContext.getSelectedJupyterCell()?.cellType == JupyterCustomCellTypes.DATA_WRANGLER
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    e.coroutineScope.launch { openFromDataWranglerCell(project, e.dataContext) }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  companion object {
    /** The session starts with the loading of the input frame, then the cell's steps. */
    fun openFromDataWranglerCell(project: Project, dataContext: DataContext) {
      val metadata = dataContext.getSelectedJupyterCell()?.getDataWranglerMetadata() ?: return
      // With no selected cell, no metadata or no stored input variable name, the method returns
      // and nothing opens.
      val input = metadata.inputVariableName ?: return
      val editor = dataContext.getData(CommonDataKeys.EDITOR)
      val tableInfo = metadata.tableInfo
      // Each stored column type string is matched to a PandasDataFrameType by its type. An unknown
      // or null string gives null at that position, so the types stay aligned with the column
      // names.
      val context = JupyterPyDataWranglerNotebookContext(editor, editor?.virtualFile?.name, input, tableInfo?.columnNames.orEmpty(),
                                                         tableInfo?.columnTypes.orEmpty().map { t -> PandasDataFrameType.entries.find { it.type == t } })
      // The "load" step of the input variable comes first, so the cell's own steps replay on the
      // loaded frame; with no stored steps, the list holds only that one step.
      val steps = listOf(TransformationStep<Any, Any>("load", mapOf("variable" to input))) + metadata.steps.orEmpty().map { it.toTransformationStep() }
      DataWranglerSessions.getInstance(project).open(DataWranglerSession(context, TransformationStepsManager(steps)))
    }
  }
}
