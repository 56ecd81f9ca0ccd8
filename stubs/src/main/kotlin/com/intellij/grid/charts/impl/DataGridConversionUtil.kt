// Stand-in for the host IDE's API of package com.intellij.grid.charts.impl, written from this project's calls.
package com.intellij.grid.charts.impl

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow

/** Grid rows and columns as a chart data frame: columns of numeric type hold numbers (NaN and blanks as null). */
object DataGridConversionUtil {
  private val NUMERIC = Regex("(u?int|float|double|decimal|numeric|real|integer|bigint|smallint).*", RegexOption.IGNORE_CASE)

  fun getDataFrame(rows: List<GridRow>, columns: List<GridColumn>): DataFrame = DataFrame(columns.map { column ->
    val values = rows.map { it.getValue(column.columnNumber) }
    if (column.typeName.matches(NUMERIC)) {
      Column(column.name, values.map { v -> (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull()?.takeUnless { it.isNaN() } }, true)
    } else Column(column.name, values.map { it?.toString() }, false)
  })
}
