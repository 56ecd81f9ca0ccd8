// Stand-in for the host IDE's API of package com.intellij.charts.core, written from this project's calls: a processed
// lets-plot spec shown as the picture of the lets-plot SVG stand-in.
package com.intellij.charts.core

import com.intellij.util.SVGLoader
import org.jetbrains.letsPlot.core.util.PlotSvgExport
import java.awt.BorderLayout
import java.awt.Graphics
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object ChartPage {
  class ChartPlotComponentProviderBatik(private val processedSpec: Map<String, Any?>) {
    fun createComponent(): JComponent {
      val geoms = (processedSpec["layers"] as? List<*>).orEmpty().map { (it as? Map<*, *>)?.get("geom") }
      val svg = PlotSvgExport.buildSvgImageFromRawSpecs(processedSpec)
      return object : JLabel("plot: ${geoms.joinToString()}", ImageIcon(SVGLoader.load(null, svg.byteInputStream(), 1f)), LEFT) {
        // Drawn in the size the component is given, as lets-plot sizes the plot to its panel.
        override fun paintComponent(g: Graphics) {
          if (width == 0 || height == 0) return
          val sized = PlotSvgExport.buildSvgImageFromRawSpecs(processedSpec + ("ggsize" to mapOf("width" to width, "height" to height)))
          g.drawImage(SVGLoader.load(null, sized.byteInputStream(), 1f), 0, 0, null)
        }
      }
    }
  }
}

open class ChartPlotPanel(provider: ChartPage.ChartPlotComponentProviderBatik) : JPanel(BorderLayout()) {
  init {
    add(provider.createComponent(), BorderLayout.CENTER)
  }
}
