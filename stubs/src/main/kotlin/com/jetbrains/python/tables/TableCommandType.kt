// Stand-in for the host IDE's API of package com.jetbrains.python.tables, written from this project's calls.
package com.jetbrains.python.tables

enum class TableCommandType { DF_INFO, SLICE }
