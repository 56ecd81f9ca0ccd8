// Stand-in for the host IDE's API of package com.intellij.jupyter.py.environment, written from this project's calls.
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.values.DataFrameDebugValue

/** The variables of a notebook's kernel as the debugger sees them. */
class JupyterEnvironmentStateManager private constructor(private val project: Project, private val file: BackedNotebookVirtualFile) {
  val frameAccessor: JupyterVarsFrameAccessor get() = JupyterVarsFrameAccessor(project, file)

  val dataFrameDebugValues: List<DataFrameDebugValue>
    get() = JupyterEnvironmentStore.getInstance(project).getFrameVariables(file.file)?.let { list ->
      (0 until list.size()).mapNotNull { list.getValue(it) as? DataFrameDebugValue }
    }.orEmpty()

  companion object {
    fun getInstance(project: Project, file: VirtualFile): JupyterEnvironmentStateManager? =
      BackedNotebookVirtualFile.takeIfBacked(file)?.let { getInstance(project, it) }

    fun getInstance(project: Project, file: BackedNotebookVirtualFile): JupyterEnvironmentStateManager? = JupyterEnvironmentStateManager(project, file)
  }
}
