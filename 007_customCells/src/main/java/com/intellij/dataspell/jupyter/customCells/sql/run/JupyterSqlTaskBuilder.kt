/*
 * Turns a notebook cell into a SQL execution task. This happens only when SQL support is enabled,
 * the cell still exists, and its type is SQL; in every other case the builder returns null.
 * createTaskIfApplicable is final, so subclasses can only change which task object is built. They
 * do that by overriding createSqlTask, which receives the cell's text as it was read when the task
 * was created.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.dataspell.jupyter.customCells.sql.JupyterSqlPluginSettings
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal open class JupyterSqlTaskBuilder : JupyterCellTaskBuilder {
  final override suspend fun createTaskIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
  ): JupyterExecutionTask? {
    if (!JupyterSqlPluginSettings.isEnabled) return null

    // The pointer yields null when its cell no longer exists, for example after being deleted.
    val interval = cellPointer.get() ?: return null

    val type = JupyterCellLinesProvider.Util.getJupyterCellType(interval)
    if (type != JupyterCellType.SQL) return null

    // Reading the cell's text from the file needs a read action.
    val sqlCode = readAction { interval.getContentText(notebookVirtualFile.file) }
    return createSqlTask(notebookVirtualFile, project, cellPointer, sqlCode)
  }

  protected open fun createSqlTask(
    notebookVirtualFile: BackedNotebookVirtualFile,
    project: Project,
    cellPointer: NotebookIntervalPointer,
    sqlCode: String,
  ): JupyterSqlTask = JupyterSqlTask(notebookVirtualFile, project, cellPointer, sqlCode)
}
