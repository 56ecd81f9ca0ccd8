// Stand-in for the host IDE's API of package com.intellij.jupyter.py.environment.frame, written from this project's calls.
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

/** The debugger's view of a notebook's kernel: helper code runs there silently and what it prints comes back. */
class JupyterVarsFrameAccessor(private val project: Project, private val file: BackedNotebookVirtualFile) : PyFrameAccessor {
  override fun evaluateSilently(code: String): String {
    val session = JupyterExecutionManager.getInstance(project, file).session ?: error("no kernel")
    val full = PythonCodeBuilder().addCode(JupyterDebugProcess.createHelpersCommand(project, file)).addCode("import pydev_jupyter_vars").addCode(code).build()
    var reply: JupyterMessage? = null
    session.execute(full, null, listOf(object : JupyterExecutionCallback {
      override fun onExecuteReply(message: JupyterMessage) { reply = message }
    }), true)
    reply!!.error?.let { error("${it.get("ename").asText()}: ${it.get("evalue").asText()}") }
    return reply!!.stdout
  }

  /** The properties of a variable (for a DataFrame: shape, columns, dtypes). */
  fun loadVariable(value: PyDebugValue): XValueChildrenList? =
    JupyterVarsFrameParser.parseFrameVars(evaluateSilently("pydev_jupyter_vars.get_variable(${PythonCodeBuilder.pythonString(value.name)})"), value, this)
}

object JupyterVarsFrameParser {
  /** Reads the helper's lines "name<TAB>type<TAB>value" into debugger values. */
  fun parseFrameVars(text: String, parent: PyDebugValue, frameAccessor: PyFrameAccessor): XValueChildrenList = XValueChildrenList().apply {
    for (line in text.lines()) {
      val parts = line.split("\t", limit = 3)
      if (parts.size == 3) add(parts[0], PyDebugValue(parts[0], parts[1], parts[2], frameAccessor))
    }
  }
}
