// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
// Draws the plain SVG elements (rect, circle, line, polyline, polygon, text) with Java2D.
package com.intellij.util

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.InputStream
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object SVGLoader {
  @JvmStatic fun load(url: URL?, stream: InputStream, scale: Float): BufferedImage {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    fun Element.num(name: String) = getAttribute(name).ifEmpty { "0" }.removeSuffix("px").toDouble()
    val image = BufferedImage((root.num("width") * scale).toInt().coerceAtLeast(1), (root.num("height") * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.scale(scale.toDouble(), scale.toDouble())
    // Only colours written with # are painted; a named colour gives null, so that part of the
    // shape is left unpainted.
    fun paint(value: String): Color? = value.takeIf { it.startsWith("#") }?.let { Color.decode(it) }
    val nodes = root.getElementsByTagName("*")
    for (i in 0 until nodes.length) {
      val e = nodes.item(i) as Element
      val fill = paint(e.getAttribute("fill").ifEmpty { "#000000" })
      val stroke = paint(e.getAttribute("stroke"))
      val points = e.getAttribute("points").split(" ").filter { it.isNotBlank() }.map { p -> p.split(",").map { it.toDouble() } }
      val shape = when (e.tagName) {
        "rect" -> java.awt.geom.Rectangle2D.Double(e.num("x"), e.num("y"), e.num("width"), e.num("height"))
        "circle" -> java.awt.geom.Ellipse2D.Double(e.num("cx") - e.num("r"), e.num("cy") - e.num("r"), 2 * e.num("r"), 2 * e.num("r"))
        "line" -> java.awt.geom.Line2D.Double(e.num("x1"), e.num("y1"), e.num("x2"), e.num("y2"))
        "polyline", "polygon" -> Path2D.Double().apply {
          points.forEachIndexed { j, (x, y) -> if (j == 0) moveTo(x, y) else lineTo(x, y) }
          if (e.tagName == "polygon") closePath()
        }
        "text" -> { g.color = fill; g.drawString(e.textContent, e.num("x").toFloat() - g.fontMetrics.stringWidth(e.textContent) / 2f, e.num("y").toFloat()); null }
        else -> null
      } ?: continue
      if (fill != null && e.tagName != "line" && e.tagName != "polyline") { g.color = fill; g.fill(shape) }
      if (stroke != null) { g.color = stroke; g.stroke = BasicStroke(e.getAttribute("stroke-width").ifEmpty { "1" }.toFloat()); g.draw(shape) }
    }
    g.dispose()
    return image
  }
}
