// Stand-in for the host IDE's API of package com.jetbrains.python.debugger.pydev.tables, written from this project's calls.
package com.jetbrains.python.debugger.pydev.tables

/** Rows [start, end) of a table command; the format is unused. */
class PyDevCommandParameters(val start: Int, val end: Int, val format: String?)
