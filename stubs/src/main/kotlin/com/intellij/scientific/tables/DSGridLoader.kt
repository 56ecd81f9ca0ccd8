// Stand-in for the host IDE's API of package com.intellij.scientific.tables, written from this project's calls.
package com.intellij.scientific.tables

import com.intellij.database.datagrid.DataColumn
import com.intellij.database.datagrid.DataRow
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableRawData

/** Turns a table slice into grid rows and columns. */
object DSGridLoader {
  fun createRows(data: DSTableRawData, firstRow: Int): List<GridRow> {
    val cols = data.cols ?: return emptyList()
    val count = cols.maxOfOrNull { it.size } ?: 0
    return (0 until count).map { r -> DataRow(cols.map { it.getOrNull(r) }) }
  }

  fun createGridColumnsFromDSInfo(info: DSDataFrameInfo, rows: List<GridRow>): List<GridColumn> =
    info.columnNames.mapIndexed { i, name -> DataColumn(name, i, info.columnTypes.getOrNull(i) ?: "") }
}
