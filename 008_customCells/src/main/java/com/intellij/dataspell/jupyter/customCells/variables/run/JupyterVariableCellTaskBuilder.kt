/*
 * Turns a variable cell into a runnable JupyterVariableCellTask and returns null for any other
 * cell. The Python code is generated here, when the task is built, not when it runs. The code is
 * stored in the task data, which the task later sends to the kernel.
 */
package com.intellij.dataspell.jupyter.customCells.variables.run

import com.intellij.dataspell.jupyter.customCells.variables.api.generateCode
import com.intellij.dataspell.jupyter.customCells.variables.api.isVariableCell
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

internal class JupyterVariableCellTaskBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer
  ): JupyterExecutionTask? {

    // A pointer that no longer resolves yields null, so no task is built.
    val cellInterval = cellPointer.get() ?: return null
    if (!cellInterval.isVariableCell()) {
      return null
    }

    val notebook = notebookVirtualFile.notebook

    // The interval's ordinal selects the matching cell in the notebook behind the file.
    val cell = notebook.getCell(cellInterval.ordinal)

    // The result is passed on unchanged. When the task runs, it aborts on null and replaces blank
    // code with an error.
    val pythonCode = cell.generateCode()
    val task = JupyterVariableCellGenerateCodeTaskData(pythonCode)

    return JupyterVariableCellTask(notebookVirtualFile, project, cellPointer, task)
  }
}
