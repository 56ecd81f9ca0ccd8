/*
 * Runs a variable cell by passing its already generated Python code to a kernel cell task. The
 * task first checks that the cell pointer still resolves and that code exists, and aborts if
 * either check fails. Blank code is replaced with code that raises an error. The kernel task runs
 * in the same coroutine scope, and its result becomes this task's result.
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

internal class JupyterVariableCellTask(
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
  val taskData: JupyterVariableCellGenerateCodeTaskData
) : JupyterExecutionTask(notebookVirtualFile, project),
    JupyterCellTask {
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    // The cell is checked before any code is used, so a cell whose pointer no longer resolves is
    // never run.
    if (cellPointer.get() == null) {
      return JupyterTaskExecutorResult.Aborted
    }

    val generatedCode = taskData.pythonCode ?: return JupyterTaskExecutorResult.Aborted
    // Blank generated code is replaced by code that raises an error in the kernel
    val validCode = generatedCode.ifBlank { JupyterCodeWrapper.raisePythonException("Generated code is invalid") }
    // The !! throws if the inherited project is null.
    val pythonTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project!!, validCode)
    // This call is awaited directly, so this task finishes only when the kernel task finishes.
    return pythonTask.doExecuteTask(scope)
  }
}
