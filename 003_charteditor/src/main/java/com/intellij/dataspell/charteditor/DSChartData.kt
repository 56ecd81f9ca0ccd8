package com.intellij.dataspell.charteditor

/**
 * Data holder for chart editor initialization.
 */
data class DSChartData(
    val entity: DSChartEntity,
    val columns: List<VegaLiteColumn>,
    val data: List<Map<String, Any?>>,
    val columnarData: Map<String, List<Any?>>,
    val vegaSpec: Map<String, Any?>
)
