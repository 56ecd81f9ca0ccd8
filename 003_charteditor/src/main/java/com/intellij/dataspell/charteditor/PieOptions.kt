/*
 * Renders the pie-chart settings panel: pickers for the color, size and order columns, an animated
 * descending checkbox, and a donut-hole combo box. Each control's callback turns a selection into
 * a transform on DSChartEntity and passes it to onUpdate. The shown selections are computed from
 * the incoming parameters, so the panel keeps no chart state of its own. A size index of -1 means
 * count aggregation with no field, and a zero donut hole is stored as null.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/** Donut hole options (percentage strings). */
private val DonutOptions = listOf("0%", "10%", "25%", "50%", "65%", "75%", "85%", "90%")
/**
 * Paired by index with DonutOptions: the combo box shows DonutOptions, and onDonutChange reads the
 * fraction at the same index, so both lists must keep the same length and order.
 */
private val DonutPercents = listOf(0.0, 0.1, 0.25, 0.5, 0.65, 0.75, 0.85, 0.9)

/**
 * Pie options: `Color`, `Size` and toggle `Orderby` with selector UI.
 */
@Composable
fun PieOptions(
    columns: List<ItemData>,
    colorField: Int?,
    theta: ChannelDef?,
    order: ChannelDef?,
    orderDescending: Boolean,
    pieHole: Double?,
    onUpdate: (((DSChartEntity) -> DSChartEntity) -> Unit),
) {

    val onSelectColor = rememberIndexSetter(onUpdate) { copy(colorField = it) }

    // Size (theta): -1 means "count" aggregation without a field
    val onSelectTheta = remember(onUpdate) {
        { idx: Int ->
            onUpdate { st ->
                if (idx == -1) st.copy(theta = ChannelDef(-1, aggregate = Aggregation.count))
                else st.copy(theta = ChannelDef(idx))
            }
        }
    }

    // A null pick clears ordering entirely; any index becomes a plain ChannelDef for that column.
    val onSelectOrder = rememberIndexSetter(onUpdate) { copy(order = it?.let { idx -> ChannelDef(idx) }) }

    // The remembered lambdas below have no key, so they reach the latest onUpdate through this
    // state; otherwise they would keep calling the callback from the first composition.
    val currentOnUpdate by rememberUpdatedState(onUpdate)

    val onToggleOrderDesc = remember {
        { checked: Boolean -> currentOnUpdate { it.copy(orderDescending = checked) } }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Color selector
        FieldPicker(
            label = ChartEditorBundle.message("ds.chart.color.label"),
            columns = columns,
            selectedIndex = colorField ?: -1,
            onSelect = onSelectColor,
            allowNone = true,
            tooltip = ChartEditorBundle.message("ds.chart.pie.color.tooltip")
        )

        // Size (theta)
        val thetaSelection = remember(theta) {
            // A count aggregate with a negative field, a null theta, or any other negative index
            // all show as -1, which the picker labels with the count display name; ChannelDef(3)
            // shows index 3.
            theta?.let { if (it.aggregate == Aggregation.count && it.fieldIndex < 0) -1 else if (it.fieldIndex >= 0) it.fieldIndex else -1 } ?: -1
        }
        FieldPicker(
            label = ChartEditorBundle.message("ds.chart.size.label"),
            columns = columns,
            selectedIndex = thetaSelection,
            onSelect = onSelectTheta,
            allowNone = false,
            nullCaption = Aggregation.count.displayName,
            tooltip = ChartEditorBundle.message("ds.chart.pie.angle.tooltip")
        )

        Column {
            FieldPicker(
                label = ChartEditorBundle.message("ds.chart.orderby.label"),
                columns = columns,
                selectedIndex = order?.fieldIndex ?: -1,
                onSelect = onSelectOrder,
                allowNone = true,
                tooltip = ChartEditorBundle.message("ds.chart.pie.orderby.tooltip"),
                modifier = Modifier.fillMaxWidth()
            )

            // "Desc" checkbox — appears with expand/fade when an order column is selected
            AnimatedVisibility(
                visible = order != null,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // Keying on the order column recreates the checkbox when the column changes,
                // rather than reusing the previous composition.
                key(order?.fieldIndex) {
                    // Checkbox with tooltip; slightly indented
                    Tooltip(tooltip = { Text(ChartEditorBundle.message("ds.chart.pie.order.desc")) }) {
                            CheckboxRow(
                                text    = ChartEditorBundle.message("ds.chart.pie.order.desc"),
                                checked = orderDescending,
                                onCheckedChange = onToggleOrderDesc,
                                modifier = Modifier.widthIn(min = 120.dp).padding(start = 8.dp),
                                enabled = order != null
                            )
                    }
                }
            }
        }

        // Donut hole ComboBox.
        val selectedIndex = remember(pieHole) {
            // The value is clamped, then snapped to the nearest preset: 0.3 is 0.05 from 0.25 and
            // 0.2 from 0.5, so index 2 ("25%") is shown; null maps to 0.0, which is index 0. On a
            // tie, minByOrNull keeps the first (smaller) preset.
            val target = (pieHole ?: 0.0).coerceIn(0.0, 0.9)
            DonutPercents.minByOrNull { abs(it - target) }
                ?.let { DonutPercents.indexOf(it).coerceAtLeast(0) }
                ?: 0
        }
        val onDonutChange = remember {
            { idx: Int ->
                val fraction = DonutPercents.getOrNull(idx)?.coerceIn(0.0, 0.9) ?: 0.0
                // Choosing "0%" or an out-of-range index stores null rather than 0.0, so no donut
                // hole is set.
                val holeValue = if (fraction <= 0.0) null else fraction
                currentOnUpdate { st -> st.copy(pieHole = holeValue) }
            }
        }
        comboBoxWithLabel(
            label = ChartEditorBundle.message("ds.chart.pie.donut.hole.label"),
            items = DonutOptions,
            selectedIndex = selectedIndex,
            onSelected = onDonutChange,
        )
    }
}
