/*
 * Stamps the notebook's SQL data with a new interruption time whenever a Jupyter execution task
 * stops. JupyterSqlExecutorService then skips or cancels SQL tasks created before that time.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult

internal class JupyterSqlInterruptListener : JupyterExecutionListener {
  override suspend fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    val jupyterSqlData = task.notebookVirtualFile.jupyterSqlData
    jupyterSqlData.updateInterruptedTime()
  }
}
