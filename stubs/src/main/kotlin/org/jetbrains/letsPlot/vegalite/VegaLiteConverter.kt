// Stand-in for lets-plot's API of package org.jetbrains.letsPlot.vegalite, written from this project's calls.
// Turns a Vega-Lite unit spec into a lets-plot spec: one layer whose geom follows the mark, the encoding's fields
// as aesthetics, and the data as columns (aggregated by the discrete fields when the spec aggregates).
package org.jetbrains.letsPlot.vegalite

object VegaLiteConverter {
  private val GEOMS = mapOf("bar" to "bar", "line" to "line", "area" to "area", "point" to "point", "circle" to "point",
    "square" to "point", "tick" to "point", "arc" to "pie", "rect" to "tile")
  private val AESTHETICS = listOf("x" to "x", "y" to "y", "color" to "color", "size" to "size", "shape" to "shape", "opacity" to "alpha",
    "theta" to "slice", "text" to "label")

  fun toLetsPlotSpec(spec: Map<String, Any?>): MutableMap<String, Any?> {
    val rows = ((spec["data"] as? Map<*, *>)?.get("values") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
    val keys = rows.flatMap { it.keys }.map { it.toString() }.distinct()
    return toLetsPlotSpec(spec, keys.associateWith { k -> rows.map { it[k] } })
  }

  fun toLetsPlotSpec(spec: Map<String, Any?>, columnarData: Map<String, List<Any?>>): MutableMap<String, Any?> {
    val units = (spec["layer"] as? List<*>)?.map { spec - "layer" + (it as Map<*, *>).entries.associate { (k, v) -> k.toString() to v } } ?: listOf(spec)
    val layers = units.map { layer(it, columnarData) }
    val plot = linkedMapOf<String, Any?>("kind" to "plot", "data" to LinkedHashMap(columnarData), "mapping" to linkedMapOf<String, Any?>(), "layers" to layers.toMutableList())
    (spec["title"] as? String)?.let { plot["ggtitle"] = linkedMapOf("text" to it) }
    val width = spec["width"] as? Number
    val height = spec["height"] as? Number
    if (width != null && height != null) plot["ggsize"] = linkedMapOf("width" to width, "height" to height)
    return plot
  }

  /** One unit spec's layer; when the unit aggregates, the layer has its own, aggregated data. */
  private fun layer(spec: Map<String, Any?>, columnarData: Map<String, List<Any?>>): MutableMap<String, Any?> {
    val markSpec = spec["mark"]
    val mark = (markSpec as? String ?: (markSpec as? Map<*, *>)?.get("type") as? String) ?: error("Vega-Lite spec has no mark")
    var geom = GEOMS[mark] ?: error("Vega-Lite mark '$mark' is not supported")
    val encoding = spec["encoding"] as? Map<*, *> ?: emptyMap<String, Any?>()
    val mapping = linkedMapOf<String, Any?>()
    var aggregate: Pair<String, String>? = null
    for ((channel, aes) in AESTHETICS) {
      val def = encoding[channel] as? Map<*, *> ?: continue
      val field = (def["field"] as? String)?.let { Regex("^\\['(.*)']$").matchEntire(it)?.groupValues?.get(1) ?: it }
      val agg = def["aggregate"] as? String
      val target = if (channel == "color" && geom in setOf("bar", "area", "pie", "tile")) "fill" else aes
      if (agg != null) { aggregate = target to agg; mapping[target] = if (field == null) "count" else field }
      else if (field != null) mapping[target] = field
      if (channel == "x" && def["bin"].let { it == true || it is Map<*, *> }) geom = "histogram"
    }
    val layer = linkedMapOf<String, Any?>("geom" to geom, "mapping" to mapping)
    aggregate?.takeIf { geom != "histogram" }?.let { (aes, agg) -> layer["data"] = aggregated(columnarData, mapping, aes, agg) }
    if (geom == "bar" || geom == "pie") layer["stat"] = "identity"
    (markSpec as? Map<*, *>)?.get("opacity")?.let { layer["alpha"] = it }
    ((encoding["opacity"] as? Map<*, *>)?.get("value"))?.let { layer["alpha"] = it }
    return layer
  }

  /** Groups the rows by the mapped fields other than the aggregated one and computes the aggregate per group. */
  private fun aggregated(data: Map<String, List<Any?>>, mapping: Map<String, Any?>, aes: String, agg: String): Map<String, List<Any?>> {
    val valueField = mapping[aes] as String
    val keys = mapping.filterKeys { it != aes }.values.map { it as String }.filter { it in data }.distinct()
    val size = data.values.firstOrNull()?.size ?: 0
    val groups = (0 until size).groupBy { row -> keys.map { data.getValue(it)[row] } }
    val result = linkedMapOf<String, MutableList<Any?>>()
    keys.forEach { result[it] = mutableListOf() }
    result[valueField] = mutableListOf()
    for ((group, rows) in groups) {
      keys.forEachIndexed { i, k -> result.getValue(k).add(group[i]) }
      val values = if (agg == "count") emptyList() else rows.mapNotNull { (data[valueField]?.get(it) as? Number)?.toDouble() }
      result.getValue(valueField).add(when (agg) {
        "count" -> rows.size
        "sum" -> values.sum()
        "mean", "average" -> values.average()
        "median" -> values.sorted().let { if (it.isEmpty()) null else (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 }
        "min" -> values.minOrNull()
        "max" -> values.maxOrNull()
        "distinct" -> rows.map { data[valueField]?.get(it) }.distinct().size
        else -> error("aggregate '$agg' is not supported")
      })
    }
    return result
  }
}
