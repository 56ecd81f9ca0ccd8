/*
 * Enumerates the chart kinds, pairing each with a message key and a Jewel icon key.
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
  /**
   * Unlike the others, the heatmap icon comes from the top-level ChartsIconKeys, not the nested
   * Chart object.
   */
  HEATMAP("series.type.heatmap", ChartsIconKeys.chartHeatmap),
  ;

  /**
   * Looked up in ChartMessagesBundle on every read rather than cached.
   */
  val displayName: @Nls String
    get() = ChartMessagesBundle.message(nameKey)
}
