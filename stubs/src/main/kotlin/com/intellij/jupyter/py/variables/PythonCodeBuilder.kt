// Stand-in for the host IDE's API of package com.intellij.jupyter.py.variables, written from this project's calls.
package com.intellij.jupyter.py.variables

/** Python code line by line. */
class PythonCodeBuilder {
  private val lines = mutableListOf<String>()

  fun addCode(code: String) = apply { if (code.isNotEmpty()) lines.add(code) }
  fun addDoNotWriteBytecodePrefix() = addCode("import sys; sys.dont_write_bytecode = True")
  fun addFunctionCall(function: String, vararg args: String) = addCode("$function(${args.joinToString(", ") { pythonString(it) }})")
  fun build(): String = lines.joinToString("\n")

  companion object {
    fun pythonString(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'"
  }
}
