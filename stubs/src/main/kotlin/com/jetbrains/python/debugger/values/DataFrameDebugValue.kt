// Stand-in for the host IDE's API of package com.jetbrains.python.debugger.values, written from this project's calls.
package com.jetbrains.python.debugger.values

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

/** A pandas DataFrame variable. */
class DataFrameDebugValue(name: String, type: String?, value: String?, frameAccessor: PyFrameAccessor, typeQualifier: String? = null) :
  PyDebugValue(name, type, value, frameAccessor, typeQualifier)
