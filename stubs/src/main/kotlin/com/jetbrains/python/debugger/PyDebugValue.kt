// Stand-in for the host IDE's API of package com.jetbrains.python.debugger, written from this project's calls.
package com.jetbrains.python.debugger

import com.intellij.xdebugger.frame.XValue

/** Where debugger values live: evaluates helper code in the process and answers what it printed. */
interface PyFrameAccessor {
  fun evaluateSilently(code: String): String
}

/** A variable of the Python process: its name, type name (and the type's module) and value text. */
open class PyDebugValue(val name: String, val type: String?, val value: String?, val frameAccessor: PyFrameAccessor,
                        val typeQualifier: String? = null) : XValue() {
  /**
   * Only the name here; the host builds the expression from the parents' expressions for nested
   * values.
   */
  val evaluationExpression: String get() = name
}
