/*
 * Builds the chart options side panel: a chart-type combo box, then either pie settings or the
 * axis, encoding, stacking and legend controls, picked by the entity's chart type. Controls here
 * never hand back a finished entity; they pass onUpdate a transform of the current DSChartEntity,
 * and each transform changes only the fields that control owns. A column index chosen in a picker
 * points both into the ItemData list built from vegaColumns and into vegaColumns itself, and the x
 * and y column types are read from vegaColumns this way. When nothing in the panel has focus, a
 * click on empty panel space moves focus to the chart-type combo. When actions are given, an
 * action row is pinned below the scrolling options.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import com.intellij.dataspell.charteditor.widgets.CollapsibleGroup
import kotlin.math.abs

/**
 * Renders the options for one entity. Every field shown is read from entity on each recomposition,
 * so the panel follows the caller's state and holds only small local selection state of its own.
 */
@Composable
fun DSChartOptions(
    vegaColumns: List<VegaLiteColumn>,
    entity: DSChartEntity,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
    actions: ChartEditorActions? = null,
) {
    // Keyed on vegaColumns, so the column list is rebuilt when it changes; the field callbacks
    // below index vegaColumns directly.
    val columns = remember(vegaColumns) {
        // Position i in columns is vegaColumns[i], so a picker index can be used directly on
        // vegaColumns.
        vegaColumns.map { ItemData(it.name, it.type.vegaLiteTypeIcon()) }
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the options column all height left after the action row, so that row
        // stays at the bottom.
        Column(Modifier.weight(1f).fillMaxWidth()) {
            // Attached to the chart-type combo below; empty-space clicks send focus there.
            val firstInputFocusRequester = remember { FocusRequester() }

            // Set true when focus is anywhere inside the panel, so empty-space clicks do not take
            // focus away from a control the user is already in.
            var optionsHasFocus by remember { mutableStateOf(false) }
            // focusTarget with canFocus = false lets this Box report its descendants' focus
            // through onFocusChanged without ever taking focus itself.
            Box(Modifier
                .fillMaxSize()
                .focusTarget()
                .focusProperties { canFocus = false }
                .onFocusChanged {
                    optionsHasFocus = it.hasFocus || it.isFocused || it.isCaptured
                }
            ) {
                // Fills the area behind the scroll container, so clicks below the last control are
                // caught; a null indication means the click shows no highlight.
                Box(Modifier
                    .fillMaxSize()
                    .clickable(remember { MutableInteractionSource() }, null) {
                        if (!optionsHasFocus) {
                            firstInputFocusRequester.requestFocus()
                        }
                    }
                )
                VerticallyScrollableContainer {
                    Column(
                        Modifier.padding(12.dp).clickable(remember { MutableInteractionSource() }, null) {
                            if (!optionsHasFocus) {
                                firstInputFocusRequester.requestFocus()
                            }
                        },
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ){
                        // Not keyed, because ChartType.entries is fixed; item i is
                        // ChartType.entries[i].
                        val chartTypeItems = remember {
                            ChartType.entries.map { ItemData(it.displayName, it.iconKey) }
                        }
                        // Keyed on entity.chartType, so the combo is reset to the entity's type
                        // whenever that type changes from outside; because items follow entries
                        // order, the index is the ordinal.
                        val chartTypeSelectedIndex = remember(entity.chartType) {
                            mutableIntStateOf(entity.chartType.ordinal)
                        }

                        // Maps the combo index back through ChartType.entries and changes only
                        // chartType, keeping the axis and encoding fields as they are.
                        val onChartTypeChange = remember(onUpdate) {
                            { index: Int ->
                                val newType = ChartType.entries[index]
                                onUpdate { it.copy(chartType = newType) }
                            }
                        }

                        // These transitions are shared by every AnimatedVisibility block in the
                        // panel.
                        val enterTransition = expandVertically() + fadeIn()
                        val exitTransition = shrinkVertically() + fadeOut()

                        DSListComboBox(
                            chartTypeItems,
                            selectedIndexState = chartTypeSelectedIndex,
                            modifier = Modifier
                                .widthIn(max = 140.dp)
                                .focusRequester(firstInputFocusRequester),
                            showIcons = true,
                            onSelectedItemChange = onChartTypeChange
                        )

                        // Pie charts show only PieOptions; the axis, encoding and stack controls
                        // are in the else branch.
                        if (entity.chartType == ChartType.PIE) {
                            PieOptions(
                                columns = columns,
                                colorField = entity.colorField,
                                theta = entity.theta,
                                order = entity.order,
                                orderDescending = entity.orderDescending,
                                pieHole = entity.pieHole,
                                onUpdate = onUpdate
                            )
                        } else {
                            // Passed to AxisGroup as the X axis's extra options; it renders
                            // nothing.
                            val xAxisContent: @Composable () -> Unit = remember(entity.scaleType, onUpdate) { {} }

                            // xType comes from the first selected column, e.g. fields [2, 0] sets
                            // xType to vegaColumns[2].type, and an empty list sets it to null.
                            // Keyed on vegaColumns, so the lambda never indexes an older list.
                            val onXFieldsChange = remember(onUpdate, vegaColumns) {
                                { fields: List<Int> ->
                                    onUpdate { e ->
                                        val firstIdx = fields.firstOrNull()
                                        e.copy(
                                            xAxisFields = fields,
                                            xType = firstIdx?.let { vegaColumns[it].type }
                                        )
                                    }
                                }
                            }

                            AxisGroup(
                                axis = DSAxis.X,
                                chartType = entity.chartType,
                                fields = entity.xAxisFields,
                                dataColumns = columns,
                                onFieldsChange = onXFieldsChange,
                                additionalOptions = xAxisContent
                            )

                            // Histograms get no Y axis group.
                            if (entity.chartType != ChartType.HISTOGRAM) {
                                // Aggregation combo passed to the Y AxisGroup as extra options; it
                                // is rebuilt when yAggregation or onUpdate changes.
                                val yAxisContent: @Composable () -> Unit = remember(entity.yAggregation, onUpdate) {
                                    {
                                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            // Local state lets the combo show the new choice at
                                            // once; it is reset whenever entity.yAggregation
                                            // changes.
                                            var aggSelectedItem by remember(entity.yAggregation) {
                                                mutableIntStateOf(entity.yAggregation.ordinal)
                                            }

                                            val aggLabel = ChartEditorBundle.message("ds.chart.aggregate")
                                            // distinct is the last Aggregation and is left out,
                                            // so the combo index is the Aggregation ordinal.
                                            val aggOptions = Aggregation.entries.filterNot { it == Aggregation.distinct }.map { it.displayName }

                                            // Sets the local selection first, then writes the
                                            // matching Aggregation to the entity.
                                            val onAggChange = { index: Int ->
                                                aggSelectedItem = index
                                                onUpdate { it.copy(yAggregation = Aggregation.entries[index]) }
                                            }

                                            comboBoxWithLabel(aggLabel, aggOptions, aggSelectedItem, onAggChange)
                                        }
                                    }
                                }

                                // Same as the X callback: yType follows the first selected column,
                                // or is null when no column is selected.
                                val onYFieldsChange = remember(onUpdate, vegaColumns) {
                                    { fields: List<Int> ->
                                        onUpdate { e ->
                                            val firstIdx = fields.firstOrNull()
                                            e.copy(
                                                yAxisFields = fields,
                                                yType = firstIdx?.let { vegaColumns[it].type }
                                            )
                                        }
                                    }
                                }

                                AxisGroup(
                                    axis = DSAxis.Y,
                                    chartType = entity.chartType,
                                    fields = entity.yAxisFields,
                                    dataColumns = columns,
                                    onFieldsChange = onYFieldsChange,
                                    additionalOptions = yAxisContent
                                )
                            }

                            EncodingOptions(
                                chartType = entity.chartType,
                                colorField = entity.colorField,
                                sizeField = entity.sizeField,
                                shapeField = entity.shapeField,
                                opacity = entity.opacity,
                                markOpacity = entity.markOpacity,
                                order = entity.order,
                                xAxisFields = entity.xAxisFields,
                                yAxisFields = entity.yAxisFields,
                                dataColumns = columns,
                                onUpdate = onUpdate
                            )

                            // The stacking controls exist only for bar and area charts.
                            AnimatedVisibility(
                                entity.chartType == ChartType.BAR || entity.chartType == ChartType.AREA,
                                enter = enterTransition,
                                exit = exitTransition,
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    val stackLabel = ChartEditorBundle.message("ds.chart.stack.label")
                                    // Area charts have no none option, so index 0 is zero for AREA
                                    // but none for BAR.
                                    val stackOptionValues = remember(entity.chartType) {
                                        if (entity.chartType == ChartType.AREA) {
                                            listOf(Stack.zero, Stack.normalize)
                                        } else {
                                            listOf(Stack.none, Stack.zero, Stack.normalize)
                                        }
                                    }
                                    // indexOf gives -1 when entity.stack is not in the list, e.g.
                                    // none on an AREA chart; coerceAtLeast(0) then shows zero.
                                    // This index is only recomputed when the option list changes,
                                    // i.e. with the chart type; after that, user picks set it
                                    // directly.
                                    var selectedStackIndex by remember(stackOptionValues) {
                                        mutableIntStateOf(stackOptionValues.indexOf(entity.stack).coerceAtLeast(0))
                                    }
                                    // The change lambda is remembered only by stackOptionValues;
                                    // reading onUpdate through this state keeps it calling the
                                    // latest callback without being rebuilt.
                                    val currentOnUpdate by rememberUpdatedState(onUpdate)
                                    val onStackChange = remember(stackOptionValues) {
                                        { index: Int ->
                                            selectedStackIndex = index
                                            val newStack = stackOptionValues[index]
                                            currentOnUpdate {
                                                // Any stack other than none clears
                                                // groupBySeriesOffset; choosing none keeps its
                                                // current value. This matches the offset checkbox
                                                // below, which is shown only when stack is none.
                                                it.copy(
                                                    stack = newStack,
                                                    groupBySeriesOffset = if (newStack != Stack.none) false else it.groupBySeriesOffset
                                                )
                                            }
                                        }
                                    }
                                    comboBoxWithLabel(
                                        stackLabel,
                                        stackOptionValues.map { it.name },
                                        selectedStackIndex,
                                        onStackChange,
                                        ChartEditorBundle.message("ds.chart.stack.tooltip")
                                    )

                                    // The series offset checkbox is shown only for an unstacked
                                    // bar chart that has a color field.
                                    AnimatedVisibility(
                                        entity.chartType == ChartType.BAR
                                                && entity.stack == Stack.none
                                                && entity.colorField != null,
                                        enter = enterTransition,
                                        exit = exitTransition,
                                    ) {
                                        val offsetLabel = ChartEditorBundle.message("ds.chart.xoffset.label")
                                        Tooltip({}) {
                                            CheckboxRow(
                                                text = offsetLabel,
                                                checked = entity.groupBySeriesOffset,
                                                onCheckedChange = { checked ->
                                                    currentOnUpdate { it.copy(groupBySeriesOffset = checked) }
                                                },
                                                modifier = Modifier.padding(start = 8.dp, top = 4.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Legend toggle visibility follows isShowLegendVisible, so it hides when
                        // there is nothing to tell apart.
                        AnimatedVisibility(
                            entity.isShowLegendVisible(),
                            enter = enterTransition,
                            exit = exitTransition,
                        ) {
                            val legendVisibleLabel = ChartEditorBundle.message("ds.chart.legend.label")
                            val onLegendChange = remember(onUpdate) {
                                { checked: Boolean -> onUpdate { it.copy(showLegend = checked) } }
                            }

                            CheckboxRow(text = legendVisibleLabel,
                                checked = entity.showLegend,
                                onCheckedChange = onLegendChange,
                                modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
        // Without actions the options column takes the full height and no divider is drawn.
        if (actions != null) {
            Divider(Orientation.Horizontal, Modifier.fillMaxWidth())
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End
            ) {
                ActionsSplitButton(actions)
            }
        }
    }
}

/**
 * Shows the color, size, shape, opacity, mark opacity and order pickers for the given chart type.
 * Field selections go through setters that turn a negative index into null, so "none" clears the
 * field.
 */
@Composable
private fun EncodingOptions(
    chartType: ChartType,
    colorField: Int?,
    sizeField: Int?,
    shapeField: Int?,
    opacity: ChannelDef?,
    markOpacity: Double?,
    order: ChannelDef?,
    xAxisFields: List<Int>,
    yAxisFields: List<Int>,
    dataColumns: List<ItemData>,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit
) {
    CollapsibleGroup(ChartEditorBundle.message("ds.chart.encoding.section"), contentIndent = 0.dp) {
        // A pie chart leaves the group empty; DSChartOptions only calls this outside the pie
        // branch anyway.
        if (chartType == ChartType.PIE) return@CollapsibleGroup

        val colorLabel           = ChartEditorBundle.message("ds.chart.color.label")

        // True only for a LINE chart with exactly one x and one y field whose color column is the
        // x column, e.g. x [3], y [5], color 3; it shows a hint.
        val colorEqualsX = chartType == ChartType.LINE &&
                xAxisFields.size == 1 &&
                yAxisFields.size == 1 &&
                colorField == xAxisFields.firstOrNull()

        // Each setter writes one field; an index of -1 from a picker becomes null.
        val onColorFieldChange = rememberIndexSetter(onUpdate) { copy(colorField = it) }
        val onSizeFieldChange = rememberIndexSetter(onUpdate) { copy(sizeField = it) }
        val onShapeFieldChange = rememberIndexSetter(onUpdate) { copy(shapeField = it) }
        // The opacity channel wraps the column index in ChannelDef; "none" stores null instead.
        val onOpacityFieldChange = rememberIndexSetter(onUpdate) { copy(opacity = it?.let { i -> ChannelDef(i) }) }
        // Takes a plain Int, so optionalIndex does the same -1 to null step as the setters above.
        val onOrderFieldChange = remember(onUpdate) {
            { idx: Int -> onUpdate { e -> e.copy(order = idx.optionalIndex()?.let { i -> ChannelDef(i) }) } }
        }
        // Keyed on chart type and the color hint, with no enter or exit animation and a
        // zero-length size change, so switching content is immediate.
        AnimatedContent(
            targetState = Pair(chartType, colorEqualsX),
            transitionSpec = { EnterTransition.None togetherWith ExitTransition.None using SizeTransform(clip = false) { _, _ -> tween(0) } },
            label = "EncodingOptionsContent"
        ) { (chartType, colorEqualsX) ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Heatmaps get no color field picker.
                if (chartType != ChartType.HEATMAP) {
                    FieldPicker(
                        label = colorLabel,
                        columns = dataColumns,
                        selectedIndex = colorField ?: -1,
                        onSelect = onColorFieldChange,
                        allowNone = true,
                        tooltip = ChartEditorBundle.message("ds.chart.color.tooltip")
                    )
                }

                if (colorEqualsX) {
                    Text(ChartEditorBundle.message("ds.chart.color.equals.x.hint"))
                }

                // Size encoding is offered only for these four chart types.
                when (chartType) {
                    ChartType.SCATTER,
                    ChartType.LINE,
                    ChartType.BAR,
                    ChartType.HISTOGRAM -> {
                        FieldPicker(
                            label = ChartEditorBundle.message("ds.chart.size.label"),
                            columns = dataColumns,
                            selectedIndex = sizeField ?: -1,
                            onSelect = onSizeFieldChange,
                            allowNone = true
                        )
                    }

                    else -> {}
                }

                // Shape encoding is offered only for scatter plots.
                if (chartType == ChartType.SCATTER) {
                    FieldPicker(
                        label = ChartEditorBundle.message("ds.chart.shape.label"),
                        columns = dataColumns,
                        selectedIndex = shapeField ?: -1,
                        onSelect = onShapeFieldChange,
                        allowNone = true
                    )
                }

                // Heatmaps get no opacity field; they use the fixed mark opacity combo below
                // instead.
                if (chartType != ChartType.HEATMAP) {
                    FieldPicker(
                        label = ChartEditorBundle.message("ds.chart.opacity.label"),
                        columns = dataColumns,
                        selectedIndex = opacity?.fieldIndex ?: -1,
                        onSelect = onOpacityFieldChange,
                        allowNone = true
                    )
                }

                if (chartType == ChartType.HEATMAP) {
                    // Mark opacity is limited to these five values; the combo index is their
                    // position in this list.
                    val opacityOptions = listOf("1.0", "0.8", "0.6", "0.4", "0.2")
                    // Pick the option closest to the current mark opacity
                    val selectedIndex = markOpacity?.let { v ->
                        val pairs = opacityOptions.map { it.toDouble() }
                        // minBy returns the closest value and indexOf finds its position, e.g.
                        // 0.75 is nearest 0.8 and gives index 1, and 1.5 gives index 0. A null
                        // markOpacity also selects index 0, "1.0".
                        pairs.indexOf(pairs.minBy { abs(it - v) })
                    } ?: 0

                    val markOpacityLabel = ChartEditorBundle.message("ds.chart.opacity.label")
                    // Parses the chosen label back into a Double and stores it as markOpacity.
                    val onMarkOpacityChange = remember(onUpdate) {
                        { index: Int ->
                            val value = opacityOptions[index].toDouble()
                            onUpdate { e -> e.copy(markOpacity = value) }
                        }
                    }

                    comboBoxWithLabel(markOpacityLabel, opacityOptions, selectedIndex, onMarkOpacityChange)
                }

                // The order-by field is offered only for line and area charts.
                if (chartType == ChartType.LINE || chartType == ChartType.AREA) {
                    FieldPicker(
                        label = ChartEditorBundle.message("ds.chart.orderby.label"),
                        columns = dataColumns,
                        selectedIndex = order?.fieldIndex ?: -1,
                        onSelect = onOrderFieldChange,
                        allowNone = true,
                        tooltip = ChartEditorBundle.message("ds.chart.orderby.tooltip")
                    )
                }
            }
        }
    }
}

/**
 * Pie charts need a color field for a legend; other charts need a color field or more than one y
 * field, e.g. two y columns and no color still shows the toggle.
 */
private fun DSChartEntity.isShowLegendVisible(): Boolean = when (chartType) {
    ChartType.PIE -> colorField != null
    else -> colorField != null || yAxisFields.size > 1
}

/**
 * Turns a picker's -1 into null, e.g. -1 gives null and 0 gives 0.
 */
private fun Int.optionalIndex(): Int? = if (this >= 0) this else null

/**
 * Returns a field setter remembered per apply, which reads the latest onUpdate through
 * rememberUpdatedState and passes apply a null index for null or negative input. Both parameters
 * are noinline because they are kept inside that lambda.
 */
@Composable
inline fun rememberIndexSetter(
    noinline onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
    noinline apply: DSChartEntity.(Int?) -> DSChartEntity,
): (Int?) -> Unit {
    val currentOnUpdate by rememberUpdatedState(onUpdate)
    return remember(apply) {
        { idx: Int? -> currentOnUpdate { e -> apply(e, idx?.takeIf { it >= 0 }) } }
    }
}
