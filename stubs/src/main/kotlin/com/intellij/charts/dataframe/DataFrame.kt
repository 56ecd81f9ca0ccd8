// Stand-in for the host IDE's API of package com.intellij.charts.dataframe, written from this project's calls.
package com.intellij.charts.dataframe

import com.intellij.charts.dataframe.columns.Column

/** A table held column by column. */
class DataFrame(val columns: List<Column<*>>) {
  val columnsCount: Int get() = columns.size
  val rowsCount: Int get() = columns.maxOfOrNull { it.size } ?: 0
}
