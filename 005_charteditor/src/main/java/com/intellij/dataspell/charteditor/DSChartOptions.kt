/*
 * Builds the chart editor's options panel as one scrollable column whose sections depend on the
 * entity's chart type. Pie charts get PieOptions; every other type gets axis groups, encoding
 * pickers and bar/area stack controls, and all types may show the legend checkbox. No control
 * writes a value directly: each passes a transform to onEntityUpdate, which applies it to the
 * latest entity and hands the result to onChange. Column pickers translate between combo rows,
 * which start with a None row, and nullable column indices, with any negative index meaning no
 * field.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import com.intellij.dataspell.charteditor.widgets.CollapsibleGroup
import com.intellij.openapi.diagnostic.fileLogger

import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import kotlin.math.abs

// Negative indices mean "no field selected"
private fun Int.optionalIndex(): Int? = if (this >= 0) this else null

/**
 * Turns an (entity, index) rule into the (Int) -> Unit callback FieldPicker expects. The callback
 * is remembered with onUpdate as its key, so it is rebuilt only when onUpdate changes identity,
 * not on every recomposition.
 */
@Composable
private inline fun rememberIndexSetter(
    noinline onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
    crossinline apply: (DSChartEntity, Int) -> DSChartEntity,
): (Int) -> Unit = remember(onUpdate) { { index -> onUpdate { apply(it, index) } } }

/**
 * Renders the whole panel for one entity and reports each edit as a complete new entity through
 * onChange. The panel keeps no entity copy of its own, only a few combo index states that reset
 * from the entity.
 */
@Composable
fun DSChartOptions(
    dataColumns: List<ItemData>,
    entity: DSChartEntity,
    onChange: (DSChartEntity) -> Unit
) {
    VerticallyScrollableContainer {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The remembered onEntityUpdate below is created once per onChange. Reading through
            // this state lets it see the entity from the latest composition at click time. Without
            // it, a transform would be applied to the entity from the first composition and would
            // silently undo later edits.
            val updatedEntity by rememberUpdatedState(entity)
            // The argument is a transform, not a value. For example, the chart type combo passes {
            // it.copy(chartType = ...) }, so every other field is taken from the current entity.
            val onEntityUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit =
                remember(onChange) { { fn -> onChange(fn(updatedEntity)) } }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The items follow ChartType.entries order, so a combo index equals the enum
                // ordinal. That keeps selectedIndex = ordinal and entries[index] in the callback
                // consistent with each other.
                val chartIcons = ChartType.entries.map { ItemData(it.displayName, it.iconKey) }
                DSListComboBox(
                    items = chartIcons,
                    selectedIndex = entity.chartType.ordinal,
                    modifier = Modifier.widthIn(max = 140.dp),
                ) { index ->
                    onEntityUpdate { it.copy(chartType = ChartType.entries[index]) }
                }
            }

            // For pie charts, this branch replaces the axis, encoding and stack sections entirely.
            if (entity.chartType == ChartType.PIE) {
                PieOptions(
                    columns = dataColumns,
                    colorField = entity.colorField,
                    theta = entity.theta,
                    order = entity.order,
                    orderDescending = entity.orderDescending,
                    pieHole = entity.pieHole,
                    onUpdate = onEntityUpdate
                )
            } else {
                // --- Scale X type ------------------------------
                val xAxisContent: @Composable () -> Unit = remember(entity.scaleType, onEntityUpdate) {
                    // The extra content is placed inside the X axis group. It is remembered on
                    // scaleType and onEntityUpdate, so it is recreated only when one of those
                    // changes.
                    @Composable {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Local index state is set at once on a pick, so the combo shows the
                            // choice before onChange comes back. It reseeds from the entity
                            // whenever entity.scaleType changes.
                            var selectedScaleXType by remember(entity.scaleType) { mutableIntStateOf(entity.scaleType.ordinal) }
                            comboBoxWithLabel(
                                label = ChartEditorBundle.message("ds.chart.scale.x.label"),
                                items = ChartScaleType.entries.map { it.name },
                                selectedIndex = selectedScaleXType,
                                onIndexChanged = {
                                    selectedScaleXType = it
                                    onEntityUpdate { it.copy(scaleType = ChartScaleType.entries[selectedScaleXType]) }
                                }
                            )
                        }
                    }
                }

                // --- X Axis Fields ------------------------------
                AxisGroup(
                    name = DSAxis.X,
                    chartType = entity.chartType,
                    selectedFields = entity.xAxisFields,
                    allColumns = dataColumns,
                    onFieldsChange = { newField ->
                        onEntityUpdate {
                            it.copy(xAxisFields = newField)
                        }
                    },
                    content = xAxisContent,
                )

                // --- Y Axis Fields and aggregation ------------------------------
                if (entity.chartType != ChartType.HISTOGRAM) {
                    // Histograms get no Y axis group at all. Otherwise, the aggregation combo is
                    // embedded in the Y group and remembered on yAggregation and onEntityUpdate.
                    val yAxisContent: @Composable () -> Unit = remember(entity.yAggregation, onEntityUpdate) {
                        @Composable {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Reset whenever the entity's aggregation changes from outside
                                // this combo.
                                // The combo lists every aggregation except distinct.
                                val aggregationOptions = Aggregation.entries.filter { it != Aggregation.distinct }
                                // The index is a position in the filtered list, not the enum
                                // ordinal. When the entity holds distinct, indexOf gives -1, and
                                // that -1 is passed to the combo as it is.
                                var selectedAggregation by remember(entity.yAggregation) { mutableIntStateOf(aggregationOptions.indexOf(entity.yAggregation)) }
                                comboBoxWithLabel(
                                    label = ChartEditorBundle.message("ds.chart.aggregate"),
                                    items = aggregationOptions.map { it.name },
                                    selectedIndex = selectedAggregation,
                                    onIndexChanged = { idx ->
                                        selectedAggregation = idx
                                        onEntityUpdate { it.copy(yAggregation = aggregationOptions[idx]) }
                                    }
                                )
                            }
                        }
                    }

                    // Same shape as the X group. The fields callback replaces the whole
                    // yAxisFields list with the list the group supplies.
                    AxisGroup(
                        name = DSAxis.Y,
                        chartType = entity.chartType,
                        selectedFields = entity.yAxisFields,
                        allColumns = dataColumns,
                        onFieldsChange = { newField ->
                            onEntityUpdate {
                                it.copy(yAxisFields = newField)
                            }
                        },
                        content = yAxisContent,
                    )
                }

                // Receives the individual entity fields for display, but its edits still go
                // through onEntityUpdate, so they apply to the current entity.
                EncodingOptions(
                    chartType = entity.chartType,
                    colorField = entity.colorField,
                    sizeField = entity.sizeField,
                    shapeField = entity.shapeField,
                    opacityField = entity.opacityField,
                    opacity = entity.opacity,
                    order = entity.order,
                    xAxisFields = entity.xAxisFields,
                    yAxisFields = entity.yAxisFields,
                    dataColumns = dataColumns,
                    onUpdate = onEntityUpdate
                )

                // --- Stack options (Bar / Area) -----------------------------------
                AnimatedVisibility(
                    visible = entity.chartType == ChartType.BAR || entity.chartType == ChartType.AREA,
                    modifier = Modifier.clipToBounds(),
                    enter = expandVertically() + fadeIn(),
                    exit  = shrinkVertically() + fadeOut()
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Area charts offer only zero and normalize, while bar charts also offer
                        // none. Combo indices are positions in this per-type list, so the same
                        // index means a different Stack depending on the chart type.
                        val stackOptions = if (entity.chartType == ChartType.AREA)
                            listOf(Stack.zero, Stack.normalize)
                        else listOf(Stack.none, Stack.zero, Stack.normalize)
                        // coerceAtLeast(0) handles a stack that is missing from the list. For
                        // example, an AREA entity with Stack.none gets indexOf -1, which becomes
                        // 0, so the combo shows zero. The entity itself stays unchanged until the
                        // user picks an option.
                        var selStack by remember(entity.chartType, entity.stack) { mutableIntStateOf(stackOptions.indexOf(entity.stack).coerceAtLeast(0)) }

                        comboBoxWithLabel(
                            label = ChartEditorBundle.message("ds.chart.stack.label"),
                            items = stackOptions.map { it.name },
                            selectedIndex = selStack,
                            onIndexChanged = { idx: Int ->
                                selStack = idx
                                val newStack = stackOptions[idx]
                                onEntityUpdate {
                                    // Choosing zero or normalize clears groupBySeriesOffset,
                                    // because the offset checkbox is only enabled when bars are
                                    // unstacked. Choosing none keeps the previous offset value.
                                    val finalEntity = it.copy(
                                        stack = newStack,
                                        groupBySeriesOffset =
                                            if (newStack != Stack.none) false else it.groupBySeriesOffset
                                    )
                                    finalEntity
                                }
                            },
                            tooltip = ChartEditorBundle.message("ds.chart.stack.tooltip")
                        )

                        // X-offset option (Bar only, enabled when not stacked and several Y fields)
                        if (entity.chartType == ChartType.BAR) {
                            // The offset checkbox is enabled only when there are at least two Y
                            // fields and stack is none. It still shows the stored value while
                            // disabled.
                            val moreThanOneYField = entity.yAxisFields.size > 1
                            Tooltip(
                                tooltip = {
                                    Text(ChartEditorBundle.message("ds.chart.xoffset.tooltip"))
                                }
                            ) {
                                CheckboxRow(
                                    ChartEditorBundle.message("ds.chart.xoffset.label"),
                                    checked = entity.groupBySeriesOffset,
                                    onCheckedChange = { checked ->
                                        onEntityUpdate { it.copy(groupBySeriesOffset = checked) }
                                    },
                                    enabled = entity.stack == Stack.none && moreThanOneYField
                                )
                            }
                        }
                    }
                }
            }

            // Shown for every chart type, pie included, whenever isShowLegendVisible says a legend
            // has something to distinguish.
            AnimatedVisibility(
                visible = entity.isShowLegendVisible(),
                modifier = Modifier.clipToBounds(),
                enter = expandVertically() + fadeIn(),
                exit  = shrinkVertically() + fadeOut()
            ) {
                CheckboxRow(
                    ChartEditorBundle.message("ds.chart.legend.label"),
                    checked = entity.showLegend,
                    onCheckedChange = { checked ->

                        if (Boolean.getBoolean("com.jetbrains.ds.charteditor.debugAttach")) {
                            // Boolean.getBoolean reads the JVM system property on each toggle and
                            // is true only when the property equals "true", ignoring case.
                            // Otherwise nothing is logged.
                            fileLogger().info("[DSOptions] legend-toggled to=$checked t=${System.currentTimeMillis()}")
                        }

                        onEntityUpdate {
                            it.copy(showLegend = checked)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Decides whether the legend checkbox appears. It also returns false when there is nothing to
 * show, and in that case showLegend is left as it is.
 */
private fun DSChartEntity.isShowLegendVisible(): Boolean {
    return when (chartType) {
        // A pie legend needs a color field. Other types also qualify with several Y fields, for
        // example a line chart with yAxisFields [2, 5] and no color field returns true.
        ChartType.PIE -> colorField != null
        else -> (colorField != null || yAxisFields.size > 1)
    }
}

/**
 * Renders the collapsible encoding section for non-pie charts. It shows a different set of column
 * pickers per chart type, and for heatmaps it shows a fixed opacity combo. Each picker writes one
 * field through onUpdate, and choosing None stores null.
 */
@Composable
private fun EncodingOptions(
    chartType: ChartType,
    colorField: Int?, sizeField: Int?, shapeField: Int?,
    opacityField: Int?, opacity: Double?,
    order: ChannelDef?,
    xAxisFields: List<Int>, yAxisFields: List<Int>,
    dataColumns: List<ItemData>,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit
) {
    CollapsibleGroup(title = ChartEditorBundle.message("ds.chart.encoding.section")) {
        if (chartType != ChartType.PIE) {
            // LINE and AREA use the series wording for the color picker. All other non-pie types
            // use the plain color label.
            val colorLabel = when (chartType) {
                ChartType.LINE, ChartType.AREA ->
                    ChartEditorBundle.message("ds.chart.color.series.label")

                else -> ChartEditorBundle.message("ds.chart.color.label")
            }

            // True only for a single-series line chart that colors by its only X column. For
            // example, x = [3], y = [4] and colorField = 3 gives true. A null colorField never
            // equals the first X field, because the size check already guarantees there is one.
            val shouldShowColorEqualsXHint =
                chartType == ChartType.LINE &&
                xAxisFields.size == 1 &&
                yAxisFields.size == 1 &&
                colorField == xAxisFields.firstOrNull()

            // Each setter maps the picker's -1 for None to null through optionalIndex.
            val setColor = rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(colorField = idx.optionalIndex()) }
            val setSize = rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(sizeField = idx.optionalIndex()) }
            val setShape = rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(shapeField = idx.optionalIndex()) }
            val setOpacityField =
                rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(opacityField = idx.optionalIndex()) }
            // The order setter wraps a chosen column in ChannelDef, while None clears order to
            // null.
            val setOrder =
                rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(order = idx.optionalIndex()?.let { ChannelDef(it) }) }

            // Keyed on the chart type and hint pair, with no enter or exit transition and a
            // zero-length size animation, so the picker set swaps instantly. The destructured
            // chartType shadows the parameter, but colorField and the other values are still read
            // from the enclosing scope.
            AnimatedContent(
                targetState = chartType to shouldShowColorEqualsXHint,
                transitionSpec = {
                    (EnterTransition.None togetherWith ExitTransition.None)
                        .using(SizeTransform(clip = false) { _, _ -> tween(durationMillis = 0) })
                },
                label = "EncodingOptionsContent"
            ) { (chartType, showHint) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Heatmaps hide the color picker and the column-based opacity picker, and use
                    // the fixed opacity combo further down instead.
                    if (chartType != ChartType.HEATMAP) {
                        FieldPicker(
                            label = colorLabel,
                            columns = dataColumns,
                            selectedIndex = colorField ?: -1,
                            onSelect = setColor,
                            allowNone = true,
                            tooltip = ChartEditorBundle.message("ds.chart.color.tooltip")
                        )
                    }

                    if (showHint) {
                        Text(ChartEditorBundle.message("ds.chart.color.equals.x.hint"))
                    }

                    // The size channel is offered only for these four chart types. Area charts
                    // have no size picker.
                    if (chartType == ChartType.SCATTER || chartType == ChartType.LINE || chartType == ChartType.BAR || chartType == ChartType.HISTOGRAM) {
                        FieldPicker(
                            label = ChartEditorBundle.message("ds.chart.size.label"),
                            columns = dataColumns,
                            selectedIndex = sizeField ?: -1,
                            onSelect = setSize,
                            allowNone = true
                        )
                    }
                    if (chartType == ChartType.SCATTER) {
                        FieldPicker(
                            label = ChartEditorBundle.message("ds.chart.shape.label"),
                            columns = dataColumns,
                            selectedIndex = shapeField ?: -1,
                            onSelect = setShape,
                            allowNone = true
                        )
                    }
                    if (chartType != ChartType.HEATMAP) {
                        FieldPicker(
                            label = ChartEditorBundle.message("ds.chart.opacity.label"),
                            columns = dataColumns,
                            selectedIndex = opacityField ?: -1,
                            onSelect = setOpacityField,
                            allowNone = true
                        )
                    }
                    if (chartType == ChartType.HEATMAP) {
                        // Stored opacity is snapped to the nearest listed value for display. For
                        // example, 0.45 is 0.05 from 0.4 and 0.15 from 0.6, so it selects index 3.
                        // A null opacity selects index 0, which is 1.0.
                        val opacityOptions = listOf(1.0, 0.8, 0.6, 0.4, 0.2)
                        val selectedIndex = opacity?.let { o ->
                            opacityOptions.withIndex().minByOrNull { (_, v) -> abs(v - o) }?.index ?: 0
                        } ?: 0
                        // The labels are parallel to opacityOptions by position. A pick stores the
                        // numeric opacity value, not a column index.
                        comboBoxWithLabel(
                            label = ChartEditorBundle.message("ds.chart.opacity.label"),
                            items = listOf("1.0", "0.8", "0.6", "0.4", "0.2"),
                            selectedIndex = selectedIndex,
                            onIndexChanged = { idx -> onUpdate { it.copy(opacity = opacityOptions[idx]) } }
                        )
                    }
                    // Order-by is offered for line and area charts here, and for pie charts in
                    // PieOptions.
                    if (chartType == ChartType.LINE || chartType == ChartType.AREA) {
                        FieldPicker(
                            label = ChartEditorBundle.message("ds.chart.orderby.label"),
                            columns = dataColumns,
                            selectedIndex = order?.fieldIndex ?: -1,
                            onSelect = setOrder,
                            allowNone = true,
                            tooltip = ChartEditorBundle.message("ds.chart.orderby.tooltip")
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the pie-only controls: color and angle column pickers, an order-by picker with a
 * descending checkbox, and a donut hole size combo. Every edit goes through onUpdate as a
 * transform.
 */
@Composable
private fun PieOptions(
    columns: List<ItemData>,
    colorField: Int?, theta: ChannelDef?, order: ChannelDef?, orderDescending: Boolean,
    pieHole: Double?,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit
) {
    // colorField / theta / order
    val setPieColor = rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(colorField = idx.optionalIndex()) }
    // theta is stored as a ChannelDef around the chosen column, and None clears it to null.
    val setTheta =
        rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(theta = idx.optionalIndex()?.let { ChannelDef(it) }) }
    val setPieOrder =
        rememberIndexSetter(onUpdate) { cur, idx -> cur.copy(order = idx.optionalIndex()?.let { ChannelDef(it) }) }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FieldPicker(
            label = ChartEditorBundle.message("ds.chart.pie.color.label"),
            columns = columns,
            selectedIndex = colorField ?: -1,
            onSelect = setPieColor,
            allowNone = true,
            tooltip = ChartEditorBundle.message("ds.chart.pie.color.tooltip")
        )
        FieldPicker(
            label = ChartEditorBundle.message("ds.chart.pie.angle.label"),
            columns = columns,
            selectedIndex = theta?.fieldIndex ?: -1,
            onSelect = setTheta,
            allowNone = true,
            tooltip = ChartEditorBundle.message("ds.chart.pie.angle.tooltip")
        )

        // order
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The pie order picker writes the same order field that line and area charts use.
            FieldPicker(
                label = ChartEditorBundle.message("ds.chart.pie.orderby.label"),
                columns = columns,
                selectedIndex = order?.fieldIndex ?: -1,
                onSelect = setPieOrder,
                allowNone = true,
                tooltip = ChartEditorBundle.message("ds.chart.pie.orderby.tooltip"),
                modifier = Modifier.weight(1f).fillMaxWidth()
            )

            // The descending checkbox appears only while an order column is set. The enabled check
            // repeats the condition, so the checkbox stays inert while the exit animation is still
            // showing it.
            AnimatedVisibility(
                visible = order != null,
                modifier = Modifier.clipToBounds(),
                enter = expandVertically() + fadeIn(),
                exit  = shrinkVertically() + fadeOut()
            ) {
                val label = ChartEditorBundle.message("ds.chart.pie.order.desc")
                Tooltip(
                    tooltip = { Text(ChartEditorBundle.message("ds.chart.pie.order.desc.tooltip")) }
                ) {
                    CheckboxRow(
                        label,
                        checked = orderDescending,
                        onCheckedChange = { checked ->
                            onUpdate { it.copy(orderDescending = checked) }
                        },
                        modifier = Modifier.widthIn(min = 120.dp).padding(start = 8.dp),
                        enabled = order != null
                    )
                }
            }
        }

        // pie hole
        val percentOptions = listOf(0.0, 0.10, 0.25, 0.50, 0.65, 0.75, 0.85, 0.90)
        // Must match percentOptions in length and order, because a combo index selects from both
        // lists.
        val percentLabels = listOf("0%", "10%", "25%", "50%", "65%", "75%", "85%", "90%")

        // let also runs for a null hole, which counts as 0.0. The value is clamped to [0, 0.9] and
        // snapped to the nearest option. For example, 0.3 selects 25% (index 2), and 1.2 clamps to
        // 0.9 and selects 90% (index 7).
        val selectedIndex = pieHole.let { h ->
            val hValue = (h ?: 0.0).coerceIn(0.0, 0.90)
            percentOptions
                .withIndex()
                .minByOrNull { (_, v) -> abs(v - hValue) }
                ?.index
                ?: 0
        }
        comboBoxWithLabel(
            label = ChartEditorBundle.message("ds.chart.pie.donut.hole.label"),
            items = percentLabels,
            selectedIndex = selectedIndex,
            onIndexChanged = { index ->
                val newHole = percentOptions.getOrNull(index)?.coerceIn(0.0, 0.90) ?: 0.0
                onUpdate { entity ->
                    entity.copy(pieHole = if (newHole <= 0.0) null else newHole)
                }
            }
        )
    }
}

/**
 * Wraps comboBoxWithLabel for picking a data column. Callers pass a column index, -1 for none, and
 * receive a column index back, -1 when None is chosen. With allowNone, the combo rows are shifted
 * by one to make room for the None row.
 */
@Composable
private fun FieldPicker(
    label: String,
    columns: List<ItemData>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    allowNone: Boolean = false,
    tooltip: String? = null,
    modifier: Modifier = Modifier
) {
    // The None row has no icon and always sits at combo row 0 ahead of the columns.
    val opts = if (allowNone) listOf(ItemData(ChartEditorBundle.message("ds.chart.none"), null)) + columns
    else columns
    // Map actual selection to combo index
    val comboIndex = if (allowNone) {
        // With the None row, column 2 appears at row 3, and any negative index selects row 0.
        if (selectedIndex >= 0) selectedIndex + 1 else 0
    } else {
        // Without a None row, a negative index falls back to showing the first column.
        selectedIndex.coerceAtLeast(0)
    }

    val content: @Composable () -> Unit = {
        Box(modifier = modifier) {
            // Reverses the shift: row 0 reports -1, which the setters turn into null, and row 3
            // reports column 2.
            comboBoxWithLabel(
                label = label,
                items = opts.map { it.name },
                selectedIndex = comboIndex,
                onIndexChanged = { idx ->
                    val finalIdx = if (allowNone) idx - 1 else idx
                    onSelect(finalIdx) // -1 => None
                }
            )
        }
    }

    // The same content is rendered with or without a tooltip wrapper, depending on whether tooltip
    // text was given.
    if (tooltip != null) {
        Tooltip(
            tooltip = { Text(tooltip) }) {
            content()
        }
    } else {
        content()
    }
}
