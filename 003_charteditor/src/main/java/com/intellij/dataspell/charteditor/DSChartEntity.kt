/*
 * Holds one chart's settings as a single immutable value, with defaults giving a line chart with
 * no fields chosen, no aggregation, zero stacking and a visible legend.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.runtime.Immutable

/**
 * The annotation tells Compose the value never changes, so it can skip recomposition when an equal
 * entity arrives. Changes go through copy, and data class equality compares every field.
 */
@Immutable
data class DSChartEntity(
    val chartType: ChartType = ChartType.LINE,

    val xAxisFields: List<Int> = emptyList(),
    val yAxisFields: List<Int> = emptyList(),
    val facetingXFields: List<Int> = emptyList(),
    val facetingYFields: List<Int> = emptyList(),

    val scaleType: ChartScaleType = ChartScaleType.Default,
    val xTitle: String? = null,
    val yTitle: String? = null,
    val colorTitle: String? = null,

    val xType: VegaLiteType? = null,
    val yType: VegaLiteType? = null,
    val colorType: VegaLiteType? = null,

    val yAggregation: Aggregation = Aggregation.none,
    val stack: Stack = Stack.zero,
    val groupBySeriesOffset: Boolean = false,
    val showLegend: Boolean = true,
    val colorField: Int? = null,
    val sizeField: Int? = null,
    val shapeField: Int? = null,
    val opacity: ChannelDef? = null,
    val markOpacity: Double? = null,
    val theta: ChannelDef? = null,
    val pieHole: Double? = null,
    val order: ChannelDef? = null,
    val orderDescending: Boolean = false,
    val textField: Int? = null
)
