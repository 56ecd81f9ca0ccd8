// Stand-in for the host IDE's API of package com.intellij.jupyter.py.environment.stores, written from this project's calls.
package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue

/** The variables of a notebook's kernel: the globals its last request left (none while the kernel has not run). */
@Service(Service.Level.PROJECT)
class JupyterEnvironmentStore(private val project: Project) {
  fun getFrameVariables(file: VirtualFile): XValueChildrenList? {
    val backed = BackedNotebookVirtualFile.takeIfBacked(file) ?: return null
    val session = JupyterExecutionManager.getInstance(project, backed).startedSession ?: return null
    val globals = session.globals
    return XValueChildrenList().apply {
      for (g in globals) {
        val name = g.get("name").asText()
        val type = g.get("type").asText()
        val module = g.get("module").asText()
        add(name, if (module.startsWith("pandas") && type == "DataFrame") DataFrameDebugValue(name, type, null, JupyterVarsFrameAccessor(project, backed), module)
                  else PyDebugValue(name, type, null, session, module))
      }
    }
  }

  fun getGlobalPythonVariables(file: VirtualFile, project: Project): List<XValueNodeImpl>? =
    getFrameVariables(file)?.let { list -> (0 until list.size()).map { XValueNodeImpl(list.getName(it), list.getValue(it)) } }

  companion object {
    @JvmStatic fun getInstance(project: Project): JupyterEnvironmentStore = project.service()
  }
}
