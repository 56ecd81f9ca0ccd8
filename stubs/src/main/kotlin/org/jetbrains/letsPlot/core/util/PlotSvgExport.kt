// Stand-in for lets-plot's API of package org.jetbrains.letsPlot.core.util, written from this project's calls.
// Draws a lets-plot spec plainly as SVG from the spec's own data and size: one shape per row (bars, points, a line,
// an area, pie slices, tiles), the axis titles, the category names and the title, in the theme's and scales' colours.
package org.jetbrains.letsPlot.core.util

import kotlin.math.cos
import kotlin.math.sin

object PlotSvgExport {
  private const val MARGIN = 50.0

  /**
   * Unlike lets-plot, this draws each row as given, with no stat computed, no legend and no tick
   * labels on numeric axes; lets-plot draws all of these by default.
   */
  fun buildSvgImageFromRawSpecs(plotSpec: Map<String, Any?>): String {
    val size = plotSpec["ggsize"] as? Map<*, *>
    val width = (size?.get("width") as? Number)?.toDouble() ?: 600.0
    val height = (size?.get("height") as? Number)?.toDouble() ?: 400.0
    val theme = plotSpec["theme"] as? Map<*, *> ?: emptyMap<String, Any?>()
    fun themed(element: String, key: String, default: String) = ((theme[element] as? Map<*, *>)?.get(key) as? String) ?: default
    val text = themed("axis_text", "color", "#000000")
    val palette = (plotSpec["scales"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
      .firstOrNull { it["aesthetic"] == "fill" || it["aesthetic"] == "color" }?.get("values") as? List<*>
    val pen = themed("geom", "pen", palette?.firstOrNull() as? String ?: "#4E79A7")
    val plotData = plotSpec["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
    val out = StringBuilder()
    out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"${n(width)}\" height=\"${n(height)}\">\n")
    out.append("<rect x=\"0\" y=\"0\" width=\"${n(width)}\" height=\"${n(height)}\" fill=\"${themed("plot_background", "fill", "#FFFFFF")}\"/>\n")
    ((plotSpec["ggtitle"] as? Map<*, *>)?.get("text") as? String)?.let { out.append(text(width / 2, 20.0, it, text)) }
    for (layer in (plotSpec["layers"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()) {
      val mapping = (plotSpec["mapping"] as? Map<*, *>).orEmpty() + (layer["mapping"] as? Map<*, *>).orEmpty()
      val data = layer["data"] as? Map<*, *> ?: plotData
      fun column(aes: String): List<Any?>? = (mapping[aes] as? String)?.let { data[it] as? List<*> }
      val groupColumn = column("fill") ?: column("color")
      val groups = groupColumn?.distinct().orEmpty()
      val numbers = groupColumn?.mapNotNull { (it as? Number)?.toDouble() }?.takeIf { it.size == groupColumn.size && it.isNotEmpty() }
      fun colour(row: Int): String = numbers?.let { shade(pen, (it[row] - it.min()) / (it.max() - it.min()).coerceAtLeast(1e-9)) }
        ?: groupColumn?.let { palette?.getOrNull(groups.indexOf(it[row]) % palette.size) as? String } ?: pen
      val geom = layer["geom"] as? String
      val plotArea = Area(MARGIN, 30.0, width - MARGIN - 10, height - MARGIN - 30)
      if (geom == "pie") { pie(out, column("slice"), plotArea, ::colour, (layer["hole"] as? Number)?.toDouble(), themed("plot_background", "fill", "#FFFFFF")); continue }
      var xs = column("x").orEmpty()
      // The layer's stat is never read, so without a y column each row stands at height 1;
      // lets-plot's bar geom counts rows per x value by default.
      var ys = column("y") ?: List(xs.size) { 1 }
      // Histograms get 10 equal bins over the data's range, with the top value clamped into the
      // last bin; lets-plot's histogram defaults to 30 bins.
      if (geom == "histogram") {
        val values = xs.mapNotNull { (it as? Number)?.toDouble() }
        val lo = values.minOrNull() ?: 0.0
        val step = ((values.maxOrNull() ?: 1.0) - lo).takeIf { it > 0 }?.div(10) ?: 1.0
        val counts = values.groupingBy { ((it - lo) / step).toInt().coerceAtMost(9) }.eachCount()
        xs = (0 until 10).map { lo + (it + 0.5) * step }
        ys = (0 until 10).map { counts[it] ?: 0 }
      }
      // Each layer builds its own scales from its own data, so layers do not share axes as they do
      // in lets-plot, where scales span all layers.
      val x = Scale(xs, plotArea.x, plotArea.x + plotArea.w, geom == "bar" || geom == "histogram" || geom == "tile")
      val y = Scale(ys, plotArea.y + plotArea.h, plotArea.y, geom == "tile")
      val rows = xs.indices.filter { xs[it] != null && ys.getOrNull(it) != null }
      when (geom) {
        "bar", "histogram" -> for (i in rows) {
          val top = y.at(ys[i]); val bottom = y.at(0)
          out.append(rect(x.at(xs[i]) - x.band * 0.4, minOf(top, bottom), x.band * 0.8, kotlin.math.abs(bottom - top), colour(i)))
        }
        "tile" -> for (i in rows) out.append(rect(x.at(xs[i]) - x.band / 2, y.at(ys[i]) - y.band / 2, x.band, y.band, colour(i)))
        "point" -> for (i in rows) out.append("<circle cx=\"${n(x.at(xs[i]))}\" cy=\"${n(y.at(ys[i]))}\" r=\"4\" fill=\"${colour(i)}\"/>\n")
        "line", "area" -> for (group in (if (groupColumn == null) listOf(null) else groups)) {
          val inGroup = rows.filter { groupColumn == null || groupColumn[it] == group }.sortedBy { x.at(xs[it]) }
          if (inGroup.isEmpty()) continue
          val points = inGroup.map { "${n(x.at(xs[it]))},${n(y.at(ys[it]))}" }
          if (geom == "line") out.append("<polyline points=\"${points.joinToString(" ")}\" fill=\"none\" stroke=\"${colour(inGroup[0])}\" stroke-width=\"2\"/>\n")
          else out.append("<polygon points=\"${n(x.at(xs[inGroup.first()]))},${n(y.at(0))} ${points.joinToString(" ")} ${n(x.at(xs[inGroup.last()]))},${n(y.at(0))}\" fill=\"${colour(inGroup[0])}\"/>\n")
        }
      }
      x.categories?.forEach { out.append(text(x.at(it), plotArea.y + plotArea.h + 15, it.toString(), text)) }
      y.categories?.forEach { out.append(text(plotArea.x / 2, y.at(it), it.toString(), text)) }
      (mapping["x"] as? String)?.let { out.append(text(plotArea.x + plotArea.w / 2, height - 10, it, text)) }
      (mapping["y"] as? String)?.let { out.append(text(plotArea.x, plotArea.y - 10, it, text)) }
      out.append("<line x1=\"${n(plotArea.x)}\" y1=\"${n(plotArea.y + plotArea.h)}\" x2=\"${n(plotArea.x + plotArea.w)}\" y2=\"${n(plotArea.y + plotArea.h)}\" stroke=\"$text\"/>\n")
    }
    return out.append("</svg>\n").toString()
  }

  private class Area(val x: Double, val y: Double, val w: Double, val h: Double)

  /** Numbers map linearly onto the range (from 0 for bars); other values get one band each, in first-seen order. */
  private class Scale(values: List<Any?>, private val from: Double, private val to: Double, banded: Boolean) {
    val categories: List<Any?>? = values.filterNotNull().distinct().takeIf { list -> list.any { it !is Number } || banded && list.isNotEmpty() && !values.all { it is Number } }
    private val numbers = values.mapNotNull { (it as? Number)?.toDouble() } + 0.0
    private val lo = numbers.minOrNull() ?: 0.0
    private val hi = (numbers.maxOrNull() ?: 1.0).let { if (it > lo) it else lo + 1 }
    val band: Double = kotlin.math.abs(to - from) / (categories?.size ?: values.size.coerceAtLeast(1))

    fun at(v: Any?): Double = categories?.let { from + (to - from) * (it.indexOf(v) + 0.5) / it.size }
      ?: (from + (to - from) * (((v as? Number)?.toDouble() ?: lo) - lo) / (hi - lo))
  }

  private fun pie(out: StringBuilder, slices: List<Any?>?, area: Area, colour: (Int) -> String, hole: Double?, background: String) {
    val values = slices.orEmpty().map { (it as? Number)?.toDouble() ?: 0.0 }
    val total = values.sum().takeIf { it > 0 } ?: return
    val cx = area.x + area.w / 2; val cy = area.y + area.h / 2; val r = minOf(area.w, area.h) / 2
    var start = 0.0
    values.forEachIndexed { i, v ->
      val sweep = v / total * 2 * Math.PI
      val steps = (sweep / 0.1).toInt() + 1
      val arc = (0..steps).map { val a = start + sweep * it / steps; "${n(cx + r * sin(a))},${n(cy - r * cos(a))}" }
      out.append("<polygon points=\"${n(cx)},${n(cy)} ${arc.joinToString(" ")}\" fill=\"${colour(i)}\"/>\n")
      start += sweep
    }
    hole?.let { out.append("<circle cx=\"${n(cx)}\" cy=\"${n(cy)}\" r=\"${n(r * it)}\" fill=\"$background\"/>\n") }
  }

  /** A numeric value's colour: from a light tint of the colour (lowest value) to the colour (highest). */
  private fun shade(hex: String, fraction: Double): String {
    val c = java.awt.Color.decode(hex)
    fun mix(v: Int) = (255 - (255 - v) * (0.2 + 0.8 * fraction)).toInt()
    return "#%02X%02X%02X".format(mix(c.red), mix(c.green), mix(c.blue))
  }

  private fun rect(x: Double, y: Double, w: Double, h: Double, fill: String) =
    "<rect x=\"${n(x)}\" y=\"${n(y)}\" width=\"${n(w)}\" height=\"${n(h)}\" fill=\"$fill\"/>\n"

  private fun text(x: Double, y: Double, s: String, fill: String) =
    "<text x=\"${n(x)}\" y=\"${n(y)}\" fill=\"$fill\" text-anchor=\"middle\">${s.replace("&", "&amp;").replace("<", "&lt;")}</text>\n"

  private fun n(v: Double) = "%.1f".format(java.util.Locale.ROOT, v)
}
