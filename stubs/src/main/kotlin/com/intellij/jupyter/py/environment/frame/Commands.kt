// Stand-in for the host IDE's API of package com.intellij.jupyter.py.environment.frame, written from this project's calls.
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.py.variables.PythonCodeBuilder.Companion.pythonString
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType

/** A table command of the kernel helper module pydev_jupyter_vars. */
object TableCommand {
  fun buildCommand(expression: String, type: TableCommandType, parameters: PyDevCommandParameters?): String =
    "pydev_jupyter_vars.table_command(${pythonString(expression)}, '${type.name}', ${parameters?.start ?: "None"}, ${parameters?.end ?: "None"})"
}

/** The helper loads values on demand only; the stand-in's helper has no other policy, so the command is empty. */
object UpdatePolicyCommand {
  fun buildCommand(): String = ""
}
