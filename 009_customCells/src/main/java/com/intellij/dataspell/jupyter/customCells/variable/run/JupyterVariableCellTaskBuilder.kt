/*
 * Decides whether a notebook cell is a variable cell and, if so, builds the task that runs it. The
 * Python code is generated here, when the task is built, and stored in the task data.
 */
package com.intellij.dataspell.jupyter.customCells.variable.run

import com.intellij.dataspell.jupyter.customCells.variable.codegen.generateCode
import com.intellij.dataspell.jupyter.customCells.variable.utils.JupyterVariableCellGenerateCodeTaskData
import com.intellij.dataspell.jupyter.customCells.variable.utils.isVariableCell
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

internal class JupyterVariableCellTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(project: Project,
                                              notebookVirtualFile: BackedNotebookVirtualFile,
                                              cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    // Returning null means this builder does not apply: either the pointer no longer resolves to a
    // cell or the cell is not a variable cell.
    val cellInterval = cellPointer.get() ?: return null
    if (!cellInterval.isVariableCell()) return null

    // The cell is looked up by the interval's ordinal.
    val cell = notebookVirtualFile.notebook.getCell(cellInterval.ordinal)
    val code = cell.generateCode()
    val taskData = JupyterVariableCellGenerateCodeTaskData(code)

    return JupyterVariableCellTask(notebookVirtualFile, project, cellPointer, taskData)
  }
}
