package com.intellij.dataspell.charteditor

import com.intellij.charts.dataframe.DataFrame

/** The frame's column names and its rows as column name to value maps, in column order. */
fun DataFrame.toDSChartValues(): Pair<List<String>, List<Map<String, Any?>>> {
  val header = columns.map { it.name }
  val rows = (0 until rowsCount).map { row -> columns.associate { it.name to it.getOrNull(row) } }
  return header to rows
}
