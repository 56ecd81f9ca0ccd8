/*
 * Runs a variable cell by checking that its cell is still in the notebook and that code was
 * generated for it, then handing that code to a kernel cell task that does the actual execution.
 * The code is computed before this task is created and arrives in taskData, so this class only
 * validates and delegates. It returns either Aborted or whatever the kernel task returns.
 */
package com.intellij.dataspell.jupyter.customCells.variable.run

import com.intellij.dataspell.jupyter.customCells.variable.utils.JupyterVariableCellGenerateCodeTaskData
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
    val taskData: JupyterVariableCellGenerateCodeTaskData,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
    override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
        // If `cell` pointer value is null, then cell is no longer in cells collection of
        // notebook, aborting execution
        cellPointer.get() ?: return JupyterTaskExecutorResult.Aborted
        // A null pythonCode aborts before anything reaches the kernel, while blank but non-null
        // code still runs through the error-raising replacement below.
        val generatedCode = taskData.pythonCode ?: return JupyterTaskExecutorResult.Aborted

        // Blank code is replaced by code that raises an error in the kernel
        val validCode = generatedCode.ifBlank {
            JupyterCodeWrapper.raisePythonException("Generated code is invalid")
        }

        // The kernel task gets this task's own cell pointer and file, so it runs against the same
        // cell, and its result is passed back unchanged.
        val pythonTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project!!, validCode)
        return pythonTask.doExecuteTask(scope)
    }
}
