/*
 * Turns IDE theme colors into a plot theme and applies it to a loosely typed plot spec held as
 * nested maps. plotThemeColors resolves the background, text and grid colors into "#RRGGBB"
 * strings. applyPlotTheme then edits the spec in order: it merges the theme, sets the legend
 * position, adds palette scales and, for pie charts only, sets the donut hole. Each helper reads
 * the spec through safe casts and writes back a whole new map or list instead of editing nested
 * values in place.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.jewel.foundation.theme.ThemeColorPalette

// Color palettes
val plotLightPalette = listOf(
    "#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F",
    "#EDC949", "#AF7AA1", "#FF9DA7", "#9C755F", "#BAB0AB"
)

/**
 * Both palettes have ten entries, and plotThemeColors takes the first entry of the active one as
 * the default pen and brush color.
 */
val plotDarkPalette = listOf(
    "#4C78A8", "#F58518", "#E45756", "#72B7B2", "#54A24B",
    "#EECA3B", "#B279A2", "#FF9DA6", "#9D755D", "#BAB0AB"
)

/**
 * Asks the theme palette for the gray at darkNum or lightNum, depending on isDark, and only falls
 * back to the fixed fourteen-step tables when the palette has no such level. A level outside 1..14
 * gives black in dark mode and white in light mode. Example: gray(p, 7, 6, false) with no gray 6
 * in p returns "#6C707E".
 */
private fun gray(themePalette: ThemeColorPalette, darkNum: Int, lightNum: Int, isDark: Boolean): String {
    val jewelColor = themePalette.grayOrNull(if (isDark) darkNum else lightNum)
    if (jewelColor != null) {
        return jewelColor.toHex()
    }

    val composeColor = if (isDark) {
        when (darkNum) {
            1 -> Color(0xFF1E1F22)
            2 -> Color(0xFF2B2D30)
            3 -> Color(0xFF393B40)
            4 -> Color(0xFF43454A)
            5 -> Color(0xFF4E5157)
            6 -> Color(0xFF5A5D63)
            7 -> Color(0xFF6F737A)
            8 -> Color(0xFF868A91)
            9 -> Color(0xFF9DA0A8)
            10 -> Color(0xFFB4B8BF)
            11 -> Color(0xFFCED0D6)
            12 -> Color(0xFFDFE1E5)
            13 -> Color(0xFFF0F1F2)
            14 -> Color(0xFFFFFFFF)
            else -> Color(0xFF000000)
        }
    } else {
        when (lightNum) {
            1 -> Color(0xFF000000)
            2 -> Color(0xFF27282E)
            3 -> Color(0xFF383A42)
            4 -> Color(0xFF494B57)
            5 -> Color(0xFF5A5D6B)
            6 -> Color(0xFF6C707E)
            7 -> Color(0xFF818594)
            8 -> Color(0xFFA8ADBD)
            9 -> Color(0xFFC9CCD6)
            10 -> Color(0xFFD3D5DB)
            11 -> Color(0xFFDFE1E5)
            12 -> Color(0xFFEBECF0)
            13 -> Color(0xFFF7F8FA)
            14 -> Color(0xFFFFFFFF)
            else -> Color(0xFFFFFFFF)
        }
    }
    return composeColor.toHex()
}

/**
 * Alpha is dropped, so Color(0x80FF0000) becomes "#FF0000".
 */
private fun Color.toHex(): String {
    val argb = this.toArgb()
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    return "#%02X%02X%02X".format(r, g, b)
}

/**
 * Values from right win at every key, except that two maps under the same key are merged
 * recursively. Example: left {a:{x:1,y:2}} and right {a:{y:3}} give {a:{x:1,y:3}}. The left map is
 * copied, not changed, and a null in right overwrites the left value.
 */
private fun deepMergeMaps(left: Map<String, Any?>, right: Map<String, Any?>): Map<String, Any?> {
    val out = left.toMutableMap()
    for ((k, rv) in right) {
        val lv = out[k]
        out[k] = if (lv is Map<*, *> && rv is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            deepMergeMaps(lv as Map<String, Any?>, rv as Map<String, Any?>)
        } else {
            rv
        }
    }
    return out
}

/**
 * Applies the chart theme, legend, palette and donut hole settings to the spec.
 * Theme values are deep-merged over the spec's existing theme.
 */
fun applyPlotTheme(
    entity: DSChartEntity,
    specForPlot: MutableMap<String, Any?>,
    legendPosition: String,
    palette: List<String>,
    plotThemeColors: PlotThemeColors,
    isDarkTheme: Boolean
) {
    // The pie flag decides whether axis and grid elements are blanked in the raw theme.
    val themeRaw = buildRawThemeMap(
        isPie = (entity.chartType == ChartType.PIE),
        c = plotThemeColors,
        isDarkTheme = isDarkTheme,
    )
    deepMergeThemeInto(specForPlot, themeRaw)
    // The legend step reads the theme that the merge just wrote and adds legend_position to it.
    applyLegendRaw(specForPlot, showLegend = entity.showLegend, legendPosition = legendPosition)
    applyPaletteRaw(specForPlot, palette, entity.chartType)
    if (entity.chartType == ChartType.PIE) {
        applyDonutHoleRaw(specForPlot, entity.pieHole)
    }
}

// --- Pie hole (donut chart)
@Suppress("UNCHECKED_CAST")
private fun applyDonutHoleRaw(
    spec: MutableMap<String, Any?>,
    hole: Double?,
) {
    // A null hole leaves every layer unchanged, while any value is clamped, so 1.2 becomes 0.9 and
    // -0.1 becomes 0.0.
    if (hole == null) return
    val clamped = hole.coerceIn(0.0, 0.9)

    updatePieLayers(spec) { layer ->
        layer["hole"] = clamped
        // size and size_unit are only filled in when absent, so values already set on a layer are
        // kept.
        if (layer["size"] == null) layer["size"] = 0.75
        if (layer["size_unit"] == null) layer["size_unit"] = "y"
    }
}

@Suppress("UNCHECKED_CAST")
private fun updatePieLayers(spec: MutableMap<String, Any?>, updateLayerProperties: (MutableMap<String, Any?>) -> Unit) {
    // Layers are rebuilt as mutable maps; non-map entries are dropped, and each map is copied,
    // so edits reach the spec only through the reassignment below.
    val layers = spec["layers"]
        ?.let { raw ->
            when (raw) {
                is List<*> -> raw.mapNotNull { (it as? Map<String, Any?>)?.toMutableMap() }.toMutableList()
                else -> null
            }
        }
        ?: mutableListOf()

    // A missing "layers" key, a value that is not a list, or a list without map entries all end
    // here with nothing written.
    if (layers.isEmpty()) return
    var modified = false
    for (layer in layers) {
        val geom = (layer["geom"] as? String)?.lowercase()
        // The geom match ignores case, so "PIE" and "Arc" layers are updated too.
        if (geom == "pie" || geom == "arc") {
            updateLayerProperties(layer)
            modified = true
        }
    }

    // The copied list is written back only when a pie or arc layer changed, so otherwise the
    // original list stays, including any non-map entries.
    if (modified) {
        spec["layers"] = layers
    }
}

/**
 * Text uses gray 7 in dark mode and gray 6 in light mode, and the grid uses 3 or 9. The grid color
 * is reused for the panel border, axis lines and minor grid, and paper reuses the text color.
 */
@Composable
fun plotThemeColors(
    plotBackground: Color,
    themePalette: ThemeColorPalette,
    isDark: Boolean
): PlotThemeColors {
    val plotBg = plotBackground.toHex()
    val fg = gray(themePalette, 7, 6, isDark)
    val gridMajor = gray(themePalette, 3, 9, isDark)
    val plotPalette = if (isDark) plotDarkPalette else plotLightPalette
    return PlotThemeColors(
        plotBg = plotBg,
        panelBorder = gridMajor,
        gridMajor = gridMajor,
        text = fg,
        line = gridMajor,
        minorLine = gridMajor,
        pen = plotPalette[0],
        brush = plotPalette[0],
        paper = fg,
    )
}

/**
 * putAll replaces the axis and grid entries of a pie theme with the blank marker, while the
 * backgrounds, text colors, geom colors and exponent format stay.
 */
private fun buildRawThemeMap(isPie: Boolean = false, c: PlotThemeColors, isDarkTheme: Boolean): MutableMap<String, Any?> {
    val base = mutableMapOf<String, Any?>(
        "plot_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
        "panel_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
        "legend_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
        "plot_title" to mapOf("color" to c.text),
        "axis_text" to mapOf("color" to c.text),
        "axis_title" to mapOf("color" to c.text),
        "legend_text" to mapOf("color" to c.text),
        "legend_title" to mapOf("color" to c.text),
        "strip_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
        "strip_text" to mapOf("color" to c.text),
        "panel_grid" to mapOf("color" to c.gridMajor),
        "panel_grid_minor" to mapOf("color" to c.minorLine),
        "axis_line" to mapOf("color" to c.line),
        "axis_ticks" to mapOf("color" to c.line),
        "geom" to mapOf("pen" to c.pen, "brush" to c.brush, "paper" to c.paper),
        "exponent_format" to listOf("pow", -11, 11)
    )

    if (isPie) {
        val blank = mapOf("blank" to true)
        base.putAll(
            mapOf(
                "axis_title" to blank,
                "axis_text" to blank,
                "axis_ticks" to blank,
                "axis_line" to blank,
                "panel_grid" to blank,
                "panel_grid_minor" to blank,
            )
        )
    }

    return base
}

@Suppress("UNCHECKED_CAST")
private fun deepMergeThemeInto(
    spec: MutableMap<String, Any?>,
    themeRaw: Map<String, Any?>,
) {
    // Only theme entries with string keys are carried over from the spec.
    val existingTheme = (spec["theme"] as? Map<*, *>)?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }?.toMap() ?: emptyMap()
    // Values from the raw theme override existing ones at the same key, but nested element maps
    // are combined, so extra properties set by the user survive.
    val merged = deepMergeMaps(existingTheme, themeRaw)
    spec["theme"] = merged
}

// --- Legend
@Suppress("UNCHECKED_CAST")
private fun applyLegendRaw(
    spec: MutableMap<String, Any?>,
    showLegend: Boolean,
    legendPosition: String,
) {
    // Only a string guides value is removed; a map or any other value is kept.
    if (spec["guides"] is String) spec.remove("guides")
    val existingTheme = (spec["theme"] as? Map<*, *>)?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }?.toMap() ?: emptyMap()

    val finalTheme = if (showLegend) {
        // Map addition replaces any existing legend_position, and "none" hides the legend.
        existingTheme + mapOf("legend_position" to legendPosition)
    } else {
        existingTheme + mapOf("legend_position" to "none")
    }
    spec["theme"] = finalTheme
}

// --- Palette / scales
@Suppress("UNCHECKED_CAST")
private fun applyPaletteRaw(
    spec: MutableMap<String, Any?>,
    palette: List<String>,
    chartType: ChartType
) {
    // Scale entries that are not maps are dropped from any list written back.
    val existingScales = (spec["scales"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
    val hasExplicitColorScale = existingScales.any { isColorAes(it["aesthetic"] as? String) }
    // A user-defined fill or color scale takes priority, so no palette scales are added.
    if (hasExplicitColorScale) {
        spec["scales"] = existingScales
        return
    }

    val topLevelMapping = mappingOf(spec["mapping"])
    val layers = (spec["layers"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
    val layerMappings = layers.map { mappingOf(it["mapping"]) }
    val allMappings = listOf(topLevelMapping) + layerMappings
    // A color or fill mapping at the top level or in any layer counts.
    val hasColorMapping = allMappings.any { m -> m.containsKey("color") || m.containsKey("fill") }

    // With no color mapping at all, fill and color scales with the palette are appended after the
    // other scales.
    if (!hasColorMapping) {
        val nonColorScales = existingScales.filter { !isColorAes(it["aesthetic"] as? String) }
        val colorScales = listOf(
            mapOf("aesthetic" to "fill", "values" to palette),
            mapOf("aesthetic" to "color", "values" to palette)
        )
        spec["scales"] = nonColorScales + colorScales
        return
    }

    // The when covers every ChartType without an else, so a new chart type needs its own branch
    // here.
    val discretePreferred = when (chartType) {
        ChartType.PIE, ChartType.BAR, ChartType.HISTOGRAM -> true
        ChartType.SCATTER, ChartType.LINE, ChartType.AREA, ChartType.HEATMAP -> false
    }

    // Pie, bar and histogram charts get the palette as discrete scales, while the other types keep
    // their existing scales, so a mapped color uses whatever scale the spec already has.
    if (discretePreferred) {
        val nonColorScales = existingScales.filter { !isColorAes(it["aesthetic"] as? String) }
        val colorScales = listOf(
            mapOf("aesthetic" to "fill", "values" to palette),
            mapOf("aesthetic" to "color", "values" to palette)
        )
        spec["scales"] = nonColorScales + colorScales
    } else {
        spec["scales"] = existingScales
    }
}

/**
 * The match ignores case, so "Fill" and "COLOR" also count as color aesthetics.
 */
private fun isColorAes(aes: String?): Boolean {
    val a = aes?.lowercase()
    return a == "fill" || a == "color"
}

// Copies a spec mapping object, keeping only entries with string keys.
private fun mappingOf(m: Any?): Map<String, Any> =
    (m as? Map<*, *>)?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }?.toMap() ?: emptyMap()

/**
 * Each field holds a "#RRGGBB" string taken from toHex or from a palette entry.
 */
data class PlotThemeColors(
    val plotBg: String,
    val panelBorder: String,
    val gridMajor: String,
    val text: String,
    val line: String,
    val minorLine: String,
    val pen: String,
    val brush: String,
    val paper: String
)
