/*
 * Hosts the chart editor: a Swing panel embeds a Compose UI that shows the chart beside an options
 * pane, and it keeps the latest specs the UI reports so IDE actions can read them from the data
 * context. openChartEditor wraps the chart data in a virtual file and opens it with an editor
 * provider attached only while opening. Inside ComposePanel, each option change runs as a
 * transform on the current entity. A changed entity regenerates the Vega-Lite spec, updates the
 * rendered chart and notifies the Swing host. toColumnarData pivots row data into per-column
 * lists.
 */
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.intellij.dataspell.charteditor.widgets.CollapsibleHorizontalSplit
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.without
import javax.swing.JComponent
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.SplitLayoutState
import org.jetbrains.jewel.ui.component.styling.DividerStyle
import org.jetbrains.jewel.ui.component.styling.LocalGroupHeaderStyle
import org.jetbrains.jewel.ui.theme.dividerStyle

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
     * Starts empty and is replaced only when the chart reports a Lets-Plot spec. Both spec fields
     * are volatile so a write from a Compose callback is visible to whichever thread takes the
     * data snapshot.
     */
    @Volatile private var latestLetsPlotSpec: Map<String, Any?> = mutableMapOf()

    /**
     * Publishes the most recent specs and the raw row data under the three data keys, so actions
     * run with this panel in context read what the chart currently shows.
     */
    override fun uiDataSnapshot(sink: DataSink) {
        sink.set(CHART_EDITOR_VEGA_SPEC_JSON, latestVegaSpecJson)
        sink.set(CHART_EDITOR_LETSPLOT_SPEC, latestLetsPlotSpec)
        sink.set(CHART_EDITOR_DATA, chartData.data)
    }

    init {
        layout = BorderLayout()
        background = EditorColorsManager.getInstance().globalScheme.defaultBackground

        // Captured so composables can reach this panel through LocalSwingHost.
        val dataContextComponent = this
        val composeHost = JewelComposePanel(true) {
            CompositionLocalProvider {
                CompositionLocalProvider(
                    LocalSimpleListItemStyleStyle provides DsListItemStyle(),
                    LocalSwingHost provides dataContextComponent
                ) {
                    // The callbacks only overwrite the volatile fields and trigger nothing on the
                    // Swing side, so new values are picked up at the next uiDataSnapshot.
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
        add(composeHost, BorderLayout.CENTER)
    }

    fun onEditorDispose() {}
}

private const val CHART_EDITOR_SPLIT_BUTTON_PLACE = "ChartEditor.SplitButton"

/**
 * Has no default value: reading it outside a provider throws, so any composable using it must sit
 * under the provider set up in DSChartEditor's init.
 */
internal val LocalSwingHost = staticCompositionLocalOf<JComponent> {
    error("LocalSwingHost is not provided. Wrap your content with ProvideSwingHost(host).")
}

val CHART_EDITOR_VEGA_SPEC_JSON: DataKey<JsonObject> = DataKey.create(
    "dataspell.chart.editor.vegaSpecJson"
)

val CHART_EDITOR_DATA: DataKey<List<Map<String, Any?>>> = DataKey.create(
    "dataspell.chart.editor.data"
)

val CHART_EDITOR_LETSPLOT_SPEC: DataKey<Map<String, Any?>> = DataKey.create(
    "dataspell.chart.editor.letsPlotSpec"
)

val CHART_EDITOR_ACTIONS_KEY: Key<ChartEditorActions> = Key.create(
    "dataspell.chart.editor.actions"
)

private val prettyPrint = Json { prettyPrint = true }

/**
 * Renders a JSON element as indented text using the shared pretty-printing Json instance.
 */
fun prettyPrint(jsonSpec: JsonElement): String = prettyPrint.encodeToString(jsonSpec)

fun openChartEditor(
    chartData: DSChartData,
    sourceFile: VirtualFile,
    editorManager: FileEditorManager,
    actions: ChartEditorActions? = null,
    filename: String = sourceFile.name,
) {
    val vf = ChartVirtualFile(chartData, sourceFile, filename)
    val provider = ChartEditorProvider()
    // Actions stay on the file as user data, unlike the provider key below, which is cleared once
    // opening finishes.
    if (actions != null) vf.putUserData(CHART_EDITOR_ACTIONS_KEY, actions)
    // The provider is attached before opening so the file manager uses it for this file. The
    // finally block removes it even if opening throws.
    vf.putUserData(FileEditorProvider.KEY, provider)
    try {
        editorManager.openFile(vf, true)
        // Switches the opened file to the editor whose type id this provider reports.
        editorManager.setSelectedEditor(vf, provider.getEditorTypeId())
    } finally {
        vf.putUserData(FileEditorProvider.KEY, null)
    }
}

/**
 * Converts row-oriented data ([List] of rows, each a [Map] of column → value)
 * to column-oriented storage ([Map] of column → [List] of values).
 *
 * The columns are the union of the keys of all rows; missing values are represented as `null`.
 */
fun toColumnarData(rows: List<Map<String, Any?>>): Map<String, List<Any?>> {
    if (rows.isEmpty()) return emptyMap()
    val keys = linkedSetOf<String>()
    // The linked set keeps columns in first-seen order across rows. For example, rows {a=1} and
    // {b=2, a=3} give columns a, b.
    for (row in rows) keys.addAll(row.keys)
    val result = LinkedHashMap<String, MutableList<Any?>>(keys.size)
    for (k in keys) result[k] = ArrayList(rows.size)
    for (row in rows) {
        // Every column list ends with exactly rows.size entries, so the example yields a=[1, 3]
        // and b=[null, 2].
        for (k in keys) result[k]!!.add(row[k])
    }
    return result
}

/**
 * Off unless the registry key is set. The second argument is the value used when the key is
 * absent.
 */
fun isFeatureEnabled(): Boolean = Registry.`is`(
    "dataspell.chart.editor.enabled",
    false
)

@Composable
internal fun ComposePanel(
    chartData: DSChartData,
    actions: ChartEditorActions?,
    onVegaSpecChanged: (JsonObject) -> Unit,
    onLetsPlotSpecChanged: (Map<String, Any?>) -> Unit,
) {
    // Destructures by constructor order, so the row data is skipped and only columnar data reaches
    // the chart. Reordering DSChartData's properties would silently reassign these names.
    val (initialEntity, columns, _, columnarData, initialVegaSpec) = chartData

    var chartEntity by rememberSaveable { mutableStateOf(initialEntity) }

    // Strip the full `data` block at the Vega-Lite spec level
    var vegaSpecWithoutData by rememberSaveable { mutableStateOf(initialVegaSpec.without("data")) }

    // The split ratio starts at 0.7 and is saved along with the rest of the state.
    val ratioState = rememberSaveable { SplitLayoutState(0.7f) }
    // onUpdate is remembered once and would otherwise keep the first chartEntity. Reading through
    // rememberUpdatedState gives it the entity from the latest composition.
    val chartEntityRef by rememberUpdatedState(chartEntity)
    val onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit = remember {
        { transform ->
            val current = chartEntityRef
            val updated = transform(current)
            // Propagate changes upward
            if (current !== updated) {
                chartEntity = updated
                // The spec is always rebuilt from the initial spec, not from the previous result,
                // so each edit is applied to the original base.
                val vegaSpec = entityToVegaLite(updated, columns, initialVegaSpec)
                vegaSpecWithoutData = convertJsonObject(vegaSpec)
                // Hands the new spec to the Swing host, which stores it for the data snapshot.
                onVegaSpecChanged(vegaSpec)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Main editor area with resizable split
        // Calculate divider color
        val dividerColor = LocalGroupHeaderStyle.current.colors.divider
        val dividerStyle = JewelTheme.dividerStyle

        // The chart goes on the first side and the options on the second. The options pane starts
        // at 200 dp and can't be narrowed below 200 dp. weight(1f) lets the split take all height
        // left in the column.
        CollapsibleHorizontalSplit(
            first = {
                // Render chart based on the current vega spec and data
                DSChart(
                    entity = chartEntity,
                    vegaSpec = vegaSpecWithoutData,
                    columnarData = columnarData,
                    onLetsPlotSpecReady = { onLetsPlotSpecChanged(it) },
                )
            },
            second = {
                DSChartOptions(columns, chartEntity, onUpdate, actions)
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            style = DividerStyle(dividerColor, dividerStyle.metrics, null),
            endMinWidth = 200.dp,
            endInitialSize = 200.dp,
            state = ratioState,
        )
    }
}


/**
 * Converts the global editor scheme's background to a Compose colour. It is the same background
 * the Swing panel sets in init.
 */
fun editorBackground() = EditorColorsManager.getInstance()
    .globalScheme
    .defaultBackground
    .toComposeColor()
