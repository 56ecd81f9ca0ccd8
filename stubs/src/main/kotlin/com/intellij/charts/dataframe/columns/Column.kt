// Stand-in for the host IDE's API of package com.intellij.charts.dataframe.columns, written from this project's calls.
package com.intellij.charts.dataframe.columns

/** A named column of values; numerical columns hold numbers. */
class Column<T>(val name: String, values: List<T?>, val isNumerical: Boolean) : List<T?> by values
