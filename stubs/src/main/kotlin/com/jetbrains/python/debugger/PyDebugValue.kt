// Stand-in for the host IDE's API of package com.jetbrains.python.debugger, written from this project's calls.
package com.jetbrains.python.debugger

import com.intellij.xdebugger.frame.XValue

/** A Python variable: its name, type name and the type's module. */
open class PyDebugValue(val name: String, val type: String, val typeQualifier: String) : XValue()
