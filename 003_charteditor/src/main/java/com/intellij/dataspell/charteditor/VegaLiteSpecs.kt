package com.intellij.dataspell.charteditor

import org.jetbrains.letsPlot.core.util.PlotSvgExport

/**
 * This takes the first svg tag's width and height, in that order, as plain numbers such as "600"
 * or "400.5".
 */
private val SVG_SIZE = Regex("""<svg[^>]*\swidth="([\d.]+)"[^>]*\sheight="([\d.]+)"""")

/**
 * Draws the lets-plot spec as SVG. With [wrapScalableGraphics] the drawing is wrapped in an outer `svg` with a
 * view box of the plot's size, so that it scales to the space it is shown in.
 */
fun letsPlotSpecToSvg(spec: Map<String, Any?>, wrapScalableGraphics: Boolean = true): String {
  val svg = PlotSvgExport.buildSvgImageFromRawSpecs(spec)
  if (!wrapScalableGraphics) return svg
  // If no size is found, the drawing is returned unwrapped.
  val (width, height) = SVG_SIZE.find(svg)?.destructured ?: return svg
  // For example, width 600 and height 400 give viewBox "0 0 600 400". The outer box keeps the
  // aspect ratio and centres the plot.
  return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$width\" height=\"$height\" viewBox=\"0 0 $width $height\" " +
         "preserveAspectRatio=\"xMidYMid meet\">\n$svg</svg>\n"
}
