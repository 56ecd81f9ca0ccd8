/*
 * Declares path-based icon keys for the chart UI: the nested Chart object holds one icon per chart
 * kind, which ChartType refers to, and the outer object holds two more icons.
 */
package com.intellij.dataspell.charteditor

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/**
 * Icon keys for chart UI components.
 */
object ChartsIconKeys {

    object Chart {
        /**
         * javaClass here is the nested Chart object's class, and it is the class whose resources
         * the SVG path is resolved against.
         */
        val chart: IconKey = PathIconKey("icons/chart/chart.svg", javaClass)

        val chartArea: IconKey = PathIconKey("icons/chart/chartArea.svg", javaClass)

        val chartBar: IconKey = PathIconKey("icons/chart/chartBar.svg", javaClass)

        val chartHistogram: IconKey = PathIconKey("icons/chart/chartHistogram.svg", javaClass)

        val chartLine: IconKey = PathIconKey("icons/chart/chartLine.svg", javaClass)

        val chartPie: IconKey = PathIconKey("icons/chart/chartPie.svg", javaClass)

        val chartScatter: IconKey = PathIconKey("icons/chart/chartScatter.svg", javaClass)

        val chartHeatmap: IconKey = PathIconKey("icons/chart/chartHeatmap.svg", javaClass)
    }

    val numeric: IconKey = PathIconKey("icons/numeric.svg", javaClass)

    val numberedList: IconKey = PathIconKey("icons/numberedList.svg", javaClass)
}
