/*
 * Runs a variable cell by handing the Python code already generated into its task data to a kernel
 * cell task for the same cell, and returns that task's result. Execution is aborted when the cell
 * pointer no longer resolves or when no code was generated.
 */
package com.intellij.dataspell.jupyter.customCells.variables.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class JupyterVariableCellTask(
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
  val taskData: JupyterVariableCellGenerateCodeTaskData,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    cellPointer.get() ?: return JupyterTaskExecutorResult.Aborted
    val generatedPythonCode = taskData.pythonCode ?: return JupyterTaskExecutorResult.Aborted
    // Blank code does not abort the run like missing code does; it is replaced by the code that
    // raisePythonException returns for the given message.
    val code = generatedPythonCode.takeIf { it.isNotBlank() } ?: JupyterCodeWrapper.raisePythonException("Generated code is invalid")

    // The kernel task is bound to this cell's pointer, so its result is reported for this cell.
    val pythonTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project!!, code)
    return pythonTask.doExecuteTask(scope)
  }

}
