package com.intellij.dataspell.charteditor

import com.intellij.charts.dataframe.DataFrame
import org.jetbrains.jewel.ui.icon.IconKey

/** The Vega-Lite data types of a field. */
enum class VegaLiteType { QUANTITATIVE, NOMINAL, ORDINAL, TEMPORAL, GEOJSON }

/** A data column and the Vega-Lite type inferred from its values. */
data class VegaLiteColumn(val name: String, val type: VegaLiteType)

/** Aggregations of a channel; `distinct` stays last, the options pane lists the others by ordinal. */
enum class Aggregation {
  /**
   * distinct must stay last. New entries go before it, or the options pane's ordinals shift.
   */
  none, sum, mean, median, min, max, count, distinct;

  /**
   * Each entry needs a bundle key of this form, e.g. "ds.chart.aggregation.sum". Renaming an entry
   * needs a new key.
   */
  val displayName: String get() = ChartEditorBundle.message("ds.chart.aggregation.$name")
}

/** Vega-Lite stacking of bars and areas. */
enum class Stack { none, zero, normalize, center }

/** A channel bound to a column (a negative index means no column), with its aggregate and title. */
data class ChannelDef(val fieldIndex: Int, val aggregate: Aggregation? = null, val title: String? = null)

/** An item of a combo box: its text and icon. */
data class ItemData(val name: String, val iconKey: IconKey?)

/** Where the chart's legend goes; the lowercase name is lets-plot's `legend_position`. */
enum class LegendPosition { none, right, bottom, left, top }

/** The icon that shows a column's type in the field pickers. */
fun VegaLiteType.vegaLiteTypeIcon(): IconKey = if (this == VegaLiteType.QUANTITATIVE) ChartsIconKeys.numeric else ChartsIconKeys.numberedList

/**
 * This matches a date alone, or with hours and minutes, optional seconds and fraction, and an
 * optional Z or offset (+hh:mm or +hhmm). A time without a date does not match.
 */
private val DATE = Regex("""^\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?)?$""")

/**
 * Infers each column's type from its non-null values: all numbers give quantitative, all ISO dates or
 * date-times give temporal, anything else (strings, booleans, mixed, no values) gives nominal.
 */
fun vegaLiteColumnsFromValues(header: List<String>, values: List<Map<String, Any?>>): List<VegaLiteColumn> = header.map { name ->
  val column = values.mapNotNull { it[name] }
  // Numbers are checked first. Digit strings such as "12" are strings, and a mix of numbers and
  // date strings is nominal. A column with no non-null values is also nominal.
  val type = when {
    column.isNotEmpty() && column.all { it is Number } -> VegaLiteType.QUANTITATIVE
    column.isNotEmpty() && column.all { it is String && DATE.matches(it) } -> VegaLiteType.TEMPORAL
    else -> VegaLiteType.NOMINAL
  }
  VegaLiteColumn(name, type)
}

/**
 * A default chart for a table: a line over the first temporal column, else bars over the first nominal
 * column, each with the first quantitative column as y; with only quantitative columns a scatter of the
 * first two, or a histogram of a single one.
 */
fun suggestChartData(header: List<String>, values: List<Map<String, Any?>>): DSChartData {
  val columns = vegaLiteColumnsFromValues(header, values)
  // except lets the second quantitative pick skip the first one.
  fun first(type: VegaLiteType, except: Int? = null) = columns.indices.firstOrNull { columns[it].type == type && it != except }
  val temporal = first(VegaLiteType.TEMPORAL)
  val nominal = first(VegaLiteType.NOMINAL)
  val quantitative = first(VegaLiteType.QUANTITATIVE)
  val second = quantitative?.let { first(VegaLiteType.QUANTITATIVE, it) }
  // For example, columns [date, city, sales] give a LINE of date against sales. Two numeric
  // columns [a, b] give a SCATTER of a against b. No columns give a BAR with no x and no y.
  val (type, x, y) = when {
    temporal != null && quantitative != null -> Triple(ChartType.LINE, temporal, quantitative)
    nominal != null && quantitative != null -> Triple(ChartType.BAR, nominal, quantitative)
    quantitative != null && second != null -> Triple(ChartType.SCATTER, quantitative, second)
    quantitative != null -> Triple(ChartType.HISTOGRAM, quantitative, null)
    else -> Triple(ChartType.BAR, nominal, null)
  }
  val entity = DSChartEntity(
    chartType = type,
    xAxisFields = listOfNotNull(x),
    yAxisFields = listOfNotNull(y),
    xType = x?.let { columns[it].type },
    yType = y?.let { columns[it].type },
    yAggregation = if (y == null && type == ChartType.BAR) Aggregation.count else Aggregation.none,
  )
  val spec = convertJsonObject(entityToVegaLite(entity, columns, emptyMap()))
  return DSChartData(entity, columns, values, toColumnarData(values), spec)
}

/** The frame's column names and its rows, each a map of column name to value (null cells left out). */
fun DataFrame.toDSChartValues(): Pair<List<String>, List<Map<String, Any?>>> {
  val header = columns.map { it.name }
  // Null cells are left out, so a missing key reads the same as null during type inference.
  val rows = (0 until rowsCount).map { row ->
    buildMap { for (column in columns) column.getOrNull(row)?.let { put(column.name, it) } }
  }
  return header to rows
}
