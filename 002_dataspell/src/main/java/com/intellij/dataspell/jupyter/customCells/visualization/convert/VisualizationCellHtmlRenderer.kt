/*
 * Renders a Jupyter visualization cell as an HTML fragment for notebook export. `isApplicable`
 * claims cells of the visualization custom type. `renderCell` then builds a wrapper div, adds an
 * escaped header naming the variable stored in the cell metadata, and, when the cell has outputs
 * and the metadata holds a Vega-Lite spec, embeds SVG from `vegaToSvg`. That conversion runs
 * Vega-Lite through chart data into a Lets-Plot spec, applies a fixed light theme, renders SVG,
 * and rewrites each svg opening tag to a 720 px width with height kept in proportion.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.convert

import com.intellij.dataspell.charteditor.PlotThemeColors
import com.intellij.dataspell.charteditor.applyPlotTheme
import com.intellij.dataspell.charteditor.plotLightPalette
import com.intellij.dataspell.charteditor.letsPlotSpecToSvg
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.jupyter.convert.ConversionMode
import com.intellij.jupyter.convert.JupyterNotebookCellHtmlRenderer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xml.util.XmlStringUtil
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter
import java.lang.invoke.MethodHandles

/**
 * Logger keyed to the class returned by the lookup; it is used here only for debug tracing of SVG
 * sizing.
 */
private val log = Logger.getInstance(MethodHandles.lookup().lookupClass())

class VisualizationCellHtmlRenderer : JupyterNotebookCellHtmlRenderer {
    override fun isApplicable(cell: JupyterCell): Boolean {
        return cell.cellTypeProvider.jupyterCellType == JupyterCustomCellTypes.VISUALIZATION
    }

    override suspend fun renderCell(
        project: Project,
        notebook: JupyterNotebook,
        cell: JupyterCell,
        conversionMode: ConversionMode
    ): String? {
        // Check if cell has required output data
        val hasOutputs = cell.outputs?.outputs?.isNotEmpty() ?: false
        // An output-less cell yields an empty string, not null, except in EntireNotebook mode,
        // where it still gets the wrapper div and header but no SVG.
        if (!hasOutputs && conversionMode != ConversionMode.EntireNotebook) return ""

        val html = StringBuilder()
        html.append("<div class=\"cell visualization-cell code-cell\">")

        val metadata = cell.getVisualizationMetadataOrDefault()

        // Add header with DataFrame name if available
        metadata.variableName?.takeIf { it.isNotEmpty() }?.let { name ->
            html.append("<div class=\"visualization-header\" style=\"padding-left: 8px;\">")
            // The name comes from cell metadata and is inserted into markup, so it is escaped
            // first.
            html.append("<p>Visualization for DataFrame <strong>${XmlStringUtil.escapeString(name)}</strong></p>")
            html.append("</div>")
        }

        // Add visualization SVG content
        if (cell.outputs != null && cell.outputs!!.outputs.isNotEmpty()) {
            val vegaSpec = metadata.vegaSpec
            // The outputs only gate rendering; the chart itself is rebuilt from the spec in
            // metadata, so a cell with outputs but no spec gets just the header.
            if (vegaSpec != null) {
                val svgContent = vegaToSvg(vegaSpec)
                html.append("<div class=\"output-area\">")
                html.append(svgContent)
                html.append("</div>")
            }
        }

        html.append("</div>")
        return html.toString()
    }

    private fun vegaToSvg(vegaString: String): String {
        val chartData = vegaLiteToChartData(vegaString)

        val plotSpec = VegaLiteConverter.toLetsPlotSpec(chartData.vegaSpec, chartData.columnarData)
        // Colors are fixed to the light look whatever the IDE theme; `palette[0]` needs
        // `plotLightPalette` to hold at least one color.
        val textColor = "#5A5D63"   // LIGHT
        val gridColor = "#9DA0A8"   // LIGHT
        val palette = plotLightPalette
        val themeColors = PlotThemeColors(
            "transparent",
            gridColor,
            gridColor,
            textColor,
            gridColor,
            gridColor,
            palette[0],
            palette[0],
            textColor
        )
        // The theme is applied before `letsPlotSpecToSvg` renders `plotSpec`, and the return value
        // of this call is not used.
        applyPlotTheme(chartData.entity, plotSpec, "bottom", palette, themeColors, false)

        val svgOutput = letsPlotSpecToSvg(plotSpec)

        // Clean up XML headers and normalize SVG dimensions
        var cleanedSvg = svgOutput.replace(Regex("<\\?xml[^?]*\\?>"), "").trimStart()

        // Calculate dimensions for the notebook layout
        cleanedSvg = cleanedSvg.replace(Regex("<svg([^>]*)>", RegexOption.DOT_MATCHES_ALL)) { matchResult ->
            val originalAttrs = matchResult.groupValues[1]
            // The lambda runs for every svg opening tag the regex finds, nested ones included, and
            // returns that tag's replacement.
            log.debug("Original SVG attributes: $originalAttrs")

            // Extract dimensions and viewBox
            val widthMatch = Regex("width=\"([^\"]+)\"").find(originalAttrs)
            val heightMatch = Regex("height=\"([^\"]+)\"").find(originalAttrs)
            val viewBoxMatch = Regex("viewBox=\"([^\"]+)\"").find(originalAttrs)

            val originalWidth = widthMatch?.groupValues?.get(1)
            val originalHeight = heightMatch?.groupValues?.get(1)
            val viewBox = viewBoxMatch?.groupValues?.get(1)

            log.debug("Extracted: width='$originalWidth', height='$originalHeight', viewBox='$viewBox'")

            // Scale to a fixed width, keeping the aspect ratio
            val maxWidth = 720
            // Example: width "600" and height "400" give ratio 0.667 and height 480, so "720" and
            // "480". A width of "0px" matches the zero pattern and falls through to the viewBox
            // branch, where "0 0 800 500" gives 720 by 450.
            val (width, height) = when {
                // If we have valid width/height (not 0), scale them to the fixed width
                originalWidth != null && originalHeight != null &&
                        !originalWidth.matches(Regex("0+(\\.0*)?(px|pt)?")) &&
                        !originalHeight.matches(Regex("0+(\\.0*)?(px|pt)?")) -> {

                    // Everything but digits and dots is stripped, so "600px" becomes 600; text
                    // that still fails to parse falls back to 600 or 400.
                    val w = originalWidth.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 600.0
                    val h = originalHeight.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 400.0
                    val ratio = h / w
                    // `toInt` truncates, so a scaled height of 449.9 becomes 449.
                    val scaledHeight = (maxWidth * ratio).toInt()

                    Pair(maxWidth.toString(), scaledHeight.toString())
                }
                // If width/height are 0 but we have viewBox, extract dimensions and scale
                viewBox != null -> {
                    val viewBoxParts = viewBox.split(Regex("[\\s,]+"))
                    // In an SVG viewBox the third and fourth numbers are width and height; fewer
                    // than four parts, or a non-positive size, gives the 720 by 480 default.
                    if (viewBoxParts.size >= 4) {
                        val vbWidth = viewBoxParts[2].toDoubleOrNull() ?: 600.0
                        val vbHeight = viewBoxParts[3].toDoubleOrNull() ?: 400.0

                        if (vbWidth > 0 && vbHeight > 0) {
                            val ratio = vbHeight / vbWidth
                            val scaledHeight = (maxWidth * ratio).toInt()

                            Pair(maxWidth.toString(), scaledHeight.toString())
                        } else {
                            // Fallback: default 3:2 size
                            Pair("720", "480")
                        }
                    } else {
                        Pair("720", "480")
                    }
                }
                // Last resort: default 3:2 size
                else -> {
                    log.debug("No valid dimensions found, using 3:2 aspect ratio")
                    Pair("720", "480")
                }
            }

            log.debug("Final dimensions: width='${width}px', height='${height}px'")

            // Build new attributes
            var newAttrs = originalAttrs

            // Remove existing width/height
            newAttrs = newAttrs.replace(Regex("\\s*width\\s*=\\s*\"[^\"]*\""), "")
            // Existing width and height are removed before the computed pair is prepended, so the
            // tag carries only the new size.
            newAttrs = newAttrs.replace(Regex("\\s*height\\s*=\\s*\"[^\"]*\""), "")

            // Add our calculated dimensions
            newAttrs = " width=\"${width}px\" height=\"${height}px\"$newAttrs"

            // Ensure viewBox exists for proper scaling
            if (viewBox == null) {
                // With no viewBox, one is made from the original size digits, or 600 by 400 when
                // an attribute is missing. This lets the drawing scale to the new pixel size
                // instead of being clipped.
                val w = originalWidth?.replace(Regex("[^0-9.]"), "") ?: "600"
                val h = originalHeight?.replace(Regex("[^0-9.]"), "") ?: "400"
                newAttrs += " viewBox=\"0 0 $w $h\""
            }

            // Clean up spacing
            if (newAttrs.isNotEmpty() && !newAttrs.startsWith(" ")) {
                newAttrs = " $newAttrs"
            }

            log.debug("Final SVG tag with explicit dimensions: <svg$newAttrs>")
            "<svg$newAttrs>"
        }

        // Returns the SVG without its XML declaration and with every svg opening tag resized.
        return cleanedSvg
    }
}
