// Stand-in for the host IDE's API of package com.intellij.jupyter.core.executor.cell, written from this project's calls.
package com.intellij.jupyter.core.executor.cell

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** A task that runs one cell. */
interface JupyterCellTask {
  val cellPointer: NotebookIntervalPointer
}

/** Makes the task of a cell it handles; the executor asks the registered builders in order. */
interface JupyterCellTaskBuilder {
  suspend fun createTaskIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile,
                                     cellPointer: NotebookIntervalPointer): JupyterExecutionTask?

  companion object {
    val EP_NAME = ExtensionPointName<JupyterCellTaskBuilder>("com.intellij.jupyter.cellTaskBuilder")
  }
}
