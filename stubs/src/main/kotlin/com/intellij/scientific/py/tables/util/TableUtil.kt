// Stand-in for the host IDE's API of package com.intellij.scientific.py.tables.util, written from this project's calls.
package com.intellij.scientific.py.tables.util

import com.intellij.scientific.tables.api.DSTableDataType
import com.jetbrains.python.debugger.PyDebugValue

fun getDSTableDataType(value: PyDebugValue): DSTableDataType? = if (value.type == "DataFrame") DSTableDataType.PANDAS_DATA_FRAME else null
