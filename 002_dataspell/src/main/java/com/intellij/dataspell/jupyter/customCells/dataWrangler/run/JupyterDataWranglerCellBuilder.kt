/*
 * Acts as one builder among several: it resolves the cell pointer's interval, reads its Jupyter
 * cell type, and returns a JupyterDataWranglerCellTask only for the Data Wrangler type.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.run

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project

/** Builds the task of Data Wrangler cells; other cells are left to other builders. */
class JupyterDataWranglerCellBuilder : JupyterCellTaskBuilder {
  override suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer): JupyterExecutionTask? {
    // A pointer whose cell no longer resolves gives null, the same answer as a cell of another
    // type.
    val cellInterval = cellPointer.get() ?: return null
    val cellType = JupyterCellLinesProvider.Util.getJupyterCellType(cellInterval)
    return if (cellType == JupyterCustomCellTypes.DATA_WRANGLER) JupyterDataWranglerCellTask(notebookVirtualFile, project, cellPointer) else null
  }
}
