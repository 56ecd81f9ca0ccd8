// Stand-in for the host IDE's API of package com.intellij.scientific.tables.api, written from this project's calls.
package com.intellij.scientific.tables.api

import com.intellij.openapi.project.Project
import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider

class DataId(val first: Int, val second: Int)

/** Rows and columns of a table and each column's type as the kernel names it. */
class DSDataFrameInfo(val columnNames: List<String>, val columnTypes: List<String>, val rows: Int) {
  var tableType: DSTableDataType? = null
}

/** A slice of a table, column by column. */
class DSTableRawData(val dataId: DataId, val cols: List<List<Any?>>?)

enum class DSTableDataType { PANDAS_DATA_FRAME }

class DSTableText

/** Runs a table command in the process that holds the table and answers its text. */
fun interface DSTableCommandExecutor {
  fun execute(code: String): String
}

object TableDataProviderFactory {
  fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): Any = PyTableDataAbstractProvider()
}
