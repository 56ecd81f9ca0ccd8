/*
 * Decides whether a notebook cell should run as a data-input table task. createTaskIfApplicable
 * filters the cell by its pointer, its type and its table metadata, then hands construction to the
 * overridable createTask.
 */
package com.intellij.dataspell.jupyter.customCells.data.input.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.data.input.hasTableMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

@ApiStatus.Internal
open class JupyterDataInputTableTaskBuilder : JupyterCellTaskBuilder {
  /**
   * Being final, the applicability checks stay fixed, and subclasses can change only the task
   * built.
   */
  final override suspend fun createTaskIfApplicable(project: Project,
                                                    notebookVirtualFile: BackedNotebookVirtualFile,
                                                    cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    // A null interval means the pointer no longer resolves to a cell, so no task is made.
    val interval = cellPointer.get() ?: return null
    if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) != JupyterCellType.DATA_INPUT) return null
    // The interval's ordinal picks the notebook cell whose metadata is checked.
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    val hasTableMetadata = cell.hasTableMetadata
    if (!hasTableMetadata) return null
    return createTask(notebookVirtualFile, project, cellPointer)
  }

  /**
   * Called only after every check passes; subclasses may return a specialised task.
   */
  protected open fun createTask(
    notebookVirtualFile: BackedNotebookVirtualFile,
    project: Project,
    cellPointer: NotebookIntervalPointer,
  ): JupyterDataTableInputCellTask {
    return JupyterDataTableInputCellTask(notebookVirtualFile, project, cellPointer)
  }
}
