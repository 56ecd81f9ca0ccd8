/*
 * Picks the visualization run task for a notebook cell. It returns null when the cell pointer no
 * longer resolves to an interval, or when the interval's Jupyter cell type is anything other than
 * VISUALIZATION.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

class JupyterVisualizationCellBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    // An unresolved pointer returns null before the cell type is read.
    val cellInterval = cellPointer.get() ?: return null
    val cellType = JupyterCellLinesProvider.Util.getJupyterCellType(cellInterval)
    return if (cellType == JupyterCustomCellTypes.VISUALIZATION) JupyterVisualizationCellBuildTask(cellPointer, notebookVirtualFile, project) else null
  }
}
