package com.intellij.dataspell.charteditor

import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.components.JBPanel
import java.awt.BorderLayout
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.serialization.json.JsonObject
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.ui.component.styling.LocalSimpleListItemStyleStyle

/**
 * Chart editor bridge using Compose UI embedded in a Swing panel.
 * Owns the shared data (entity, columns, spec) and provides IDE actions to the Compose panel.
 */
class DSChartEditor(
    private val chartData: DSChartData,
    private val actions: ChartEditorActions?
) : JBPanel<DSChartEditor>(), DumbAware, UiDataProvider {

    // Latest spec state reported by the Compose panel, exposed via UiDataProvider
    @Volatile private var latestVegaSpecJson: JsonObject = entityToVegaLite(chartData.entity, chartData.columns, chartData.vegaSpec)
    /**
     * Starts empty until the Compose panel first reports a Lets-Plot spec, so consumers may see an
     * empty map.
     */
    @Volatile private var latestLetsPlotSpec: Map<String, Any?> = mutableMapOf()

    /**
     * Reads the volatile fields written from Compose callbacks, so the snapshot reflects the most
     * recent spec without locking.
     */
    override fun uiDataSnapshot(sink: DataSink) {
        sink.set(CHART_EDITOR_VEGA_SPEC_JSON, latestVegaSpecJson)
        sink.set(CHART_EDITOR_LETSPLOT_SPEC, latestLetsPlotSpec)
        sink.set(CHART_EDITOR_DATA, chartData.data)
    }

    init {
        layout = BorderLayout()
        background = EditorColorsManager.getInstance().globalScheme.defaultBackground

        // Captured so Compose content can reach this Swing component through LocalSwingHost and
        // use its data context.
        val dataContextComponent = this
        val composeHost = JewelComposePanel(true) {
            CompositionLocalProvider {
                CompositionLocalProvider(
                    LocalSimpleListItemStyleStyle provides DsListItemStyle(),
                    LocalSwingHost provides dataContextComponent
                ) {
                    ComposePanel(
                        chartData = chartData,
                        actions = actions,
                        onVegaSpecChanged = { json -> latestVegaSpecJson = json },
                        onLetsPlotSpecChanged = { spec -> latestLetsPlotSpec = spec }
                    )
                }
            }
        }
        // Prevent mouse wheel from propagating to parent scroll pane
        composeHost.addMouseWheelListener { e -> if (!e.isConsumed) e.consume() }
        // The Compose host fills the whole panel; BorderLayout.CENTER takes all remaining space.
        add(composeHost, BorderLayout.CENTER)
    }

    /**
     * Intentionally has no body; nothing held here needs explicit release on editor disposal.
     */
    fun onEditorDispose() {}
}
