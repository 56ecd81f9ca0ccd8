/*
 * Shows a chart entity as a Lets-Plot chart in Compose, and DSChartPanel wraps that in a Swing
 * component for IDE hosts. Each DSChart path first asks emptyStateMessage whether required fields
 * are missing. If none are, it converts the Vega-Lite spec plus columnar data to a Lets-Plot spec,
 * remembering the result. Each recomposition then themes a deep mutable copy of that result, hands
 * it to the optional callback and draws it with PlotPanelRaw. A failed conversion or an empty spec
 * shows a generic error instead.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.without
import java.lang.invoke.MethodHandles
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.compose
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalColorPalette
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.letsPlot.compose.PlotPanelRaw
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

private const val DEBUG = false

fun DSChartPanel(
    entity: DSChartEntity,
    vegaSpec: Map<String, Any?>,
    columnarData: Map<String, List<Any?>>,
    legendPosition: LegendPosition = LegendPosition.right,
    background: java.awt.Color? = null
): JComponent = compose(true) {
    // The "data" entry is dropped from the spec because the rows are supplied separately as
    // columnarData.
    DSChart(
        Modifier,
        entity,
        vegaSpec.without("data"),
        columnarData,
        legendPosition,
        background?.toComposeColor()
    )
}

@Composable
fun DSChart(
    entity: DSChartEntity,
    vegaSpec: Map<String, Any?>,
    columnarData: Map<String, List<Any?>>,
    onLetsPlotSpecReady: ((Map<String, Any?>) -> Unit)? = null,
    backgroundOverride: Color? = null
) {
    // This overload paints the editor background unless overridden, pads by 16dp and always places
    // the legend at the bottom.
    DSChart(
        Modifier.background(backgroundOverride ?: editorBackground()).padding(16.dp),
        entity,
        vegaSpec,
        columnarData,
        LegendPosition.bottom,
        backgroundOverride,
        onLetsPlotSpecReady,
    )
}

@Composable
fun DSChart(
    modifier: Modifier,
    entity: DSChartEntity,
    vegaSpec: Map<String, Any?>,
    columnarData: Map<String, List<Any?>>,
    legendPosition: LegendPosition,
    backgroundOverride: Color? = null,
    onLetsPlotSpecReady: ((Map<String, Any?>) -> Unit)? = null,
) {
    // clipToBounds plus a clipping graphics layer keep plot drawing inside this box.
    Box(
        modifier.fillMaxSize().clipToBounds().graphicsLayer(clip = true),
        Alignment.Center
    ) {
        val bg = backgroundOverride ?: editorBackground()
        val message = emptyStateMessage(entity)
        
        // An empty-state message takes priority even when a spec is present, and an empty spec
        // with all fields chosen falls through to the generic error.
        when {
            message != null -> {
                Box(Modifier.matchParentSize().background(bg), Alignment.Center) {
                    Text(message)
                }
            }

            vegaSpec.isNotEmpty() -> {
                // The conversion is cached per vegaSpec and columnarData, so a change to either
                // produces a new result.
                val baseSpecOrNull = remember(vegaSpec, columnarData) {
                    try {
                        VegaLiteConverter.toLetsPlotSpec(vegaSpec, columnarData)
                    }
                    catch (e: IllegalStateException) {
                        logger.error("Failed to convert Vega spec to LetsPlot spec \n$vegaSpec", e)
                        null
                    }
                }

                if (baseSpecOrNull == null) {
                    Box(Modifier.matchParentSize().background(bg), Alignment.Center) {
                        Text(ChartEditorBundle.message("ds.chart.error.generic"))
                    }
                } else {
                    // The copy keeps theme changes out of the remembered conversion, which
                    // otherwise would accumulate across recompositions.
                    val specForPlot = deepCloneSpec(baseSpecOrNull)

                    val isDark = JewelTheme.isDark
                    val palette = LocalColorPalette.current
                    val colors = plotThemeColors(bg, palette, isDark)
                    
                    applyPlotTheme(
                        entity,
                        specForPlot,
                        legendPosition.name,
                        if (isDark) plotDarkPalette else plotLightPalette,
                        colors, isDark
                    )

                    // The callback receives the themed spec and runs on every recomposition, not
                    // just when the inputs change.
                    onLetsPlotSpecReady?.invoke(specForPlot)

                    PlotPanelRaw(
                        specForPlot,
                        false,
                        Modifier.matchParentSize(),
                        TextStyle(color = Color(0xFF700000)),
                        Modifier.padding(16.dp),
                        computationMessagesHandler = remember { { msgs -> msgs.forEach(logger::info) } }
                    )
                }
            }

            else -> {
                Box(Modifier.matchParentSize().background(bg), Alignment.Center) {
                    Text(ChartEditorBundle.message("ds.chart.error.generic"))
                }
            }
        }
    }
}

private fun deepCloneSpec(spec: Map<String, Any?>): MutableMap<String, Any?> {
    // The unchecked cast holds because deepCloneAny returns a MutableMap for any Map input.
    return deepCloneAny(spec) as MutableMap<String, Any?>
}

fun emptyStateMessage(entity: DSChartEntity): String? {
    return when (entity.chartType) {
        ChartType.PIE -> if (entity.colorField == null) ChartEditorBundle.message("ds.chart.pie.color.empty") else null
        ChartType.HISTOGRAM -> if (entity.xAxisFields.isEmpty()) ChartEditorBundle.message("ds.chart.empty.choose.x") else null
        else -> {
            val hasX = entity.xAxisFields.isNotEmpty()
            // A y aggregation other than none counts as having y even with no y fields, so x alone
            // plus an aggregation yields no message.
            val hasY = entity.yAxisFields.isNotEmpty() || entity.yAggregation != Aggregation.none
            when {
                hasX && hasY -> null
                !hasX && !hasY -> ChartEditorBundle.message("ds.chart.empty.choose.x.and.y")
                !hasX -> ChartEditorBundle.message("ds.chart.empty.choose.x")
                else -> ChartEditorBundle.message("ds.chart.empty.choose.y")
            }
        }
    }
}

/**
 * Maps and lists are rebuilt as mutable copies at every depth, while other values are reused by
 * reference. Map keys are cast to String, so a non-String key throws ClassCastException.
 */
private fun deepCloneAny(v: Any?): Any? = when (v) {
    null -> null
    is Map<*, *> -> v.entries.associate { (k, vv) -> (k as String) to deepCloneAny(vv) }.toMutableMap()
    is List<*> -> v.map { deepCloneAny(it) }.toMutableList()
    else -> v
}

/**
 * lookupClass resolves to the class generated for this file, which names the logger.
 */
private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
