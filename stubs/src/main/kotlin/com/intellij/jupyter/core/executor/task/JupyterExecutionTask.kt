// Stand-in for the host IDE's API of package com.intellij.jupyter.core.executor.task, written from this project's calls.
package com.intellij.jupyter.core.executor.task

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** A unit of work the notebook's executor runs. */
abstract class JupyterExecutionTask(val notebookVirtualFile: BackedNotebookVirtualFile, val project: Project?) {
  abstract suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult?
}
