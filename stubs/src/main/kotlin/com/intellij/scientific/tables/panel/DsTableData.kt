// Stand-in for the host IDE's API of package com.intellij.scientific.tables.panel, written from this project's calls.
package com.intellij.scientific.tables.panel

import com.intellij.openapi.actionSystem.DataKey

/** Where a table's rows come from: [nRows] is the whole table's row count (the grid may show a page of it). */
class TableDataRetriever(val nRows: Int?)

class DSTableData(val tableDataRetrieverFromDataSource: TableDataRetriever?)

@JvmField val DS_TABLE_DATA_KEY: DataKey<DSTableData> = DataKey.create("DS_TABLE_DATA_KEY")
