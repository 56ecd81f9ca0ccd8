/*
 * Lists the chart kinds the editor offers, pairing each with a message-bundle key for its
 * localized label and an icon key from ChartsIconKeys.Chart.
 */
package com.intellij.dataspell.charteditor

import com.intellij.charts.utils.ChartMessagesBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.ui.icon.IconKey

enum class ChartType(private val nameKey: String, val iconKey: IconKey) {
    LINE("series.type.line", ChartsIconKeys.Chart.chartLine),
    AREA("series.type.area", ChartsIconKeys.Chart.chartArea),
    BAR("series.type.bar", ChartsIconKeys.Chart.chartBar),
    HISTOGRAM("series.type.histogram", ChartsIconKeys.Chart.chartHistogram),
    PIE("series.type.pie", ChartsIconKeys.Chart.chartPie),
    SCATTER("series.type.scatter", ChartsIconKeys.Chart.chartScatter),
    HEATMAP("series.type.heatmap", ChartsIconKeys.Chart.chartHeatmap);

    /**
     * Resolved from the bundle on each read rather than stored, so the label is only looked up
     * when needed.
     */
    @get:Nls
    val displayName: String get() = ChartMessagesBundle.message(nameKey)
}
