// Stand-in for lets-plot's API of package org.jetbrains.letsPlot.compose, written from this project's calls.
// The plot panel is the plot drawn by the SVG export stand-in, shown as an image in the Compose panel being run.
package org.jetbrains.letsPlot.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.intellij.util.SVGLoader
import org.jetbrains.jewel.bridge.ComposeSwingHost
import org.jetbrains.letsPlot.core.util.PlotSvgExport
import javax.swing.ImageIcon
import javax.swing.JLabel

/**
 * computationMessagesHandler is never called here, unlike lets-plot.
 */
@Composable
fun PlotPanelRaw(rawSpec: MutableMap<String, Any?>, preserveAspectRatio: Boolean, modifier: Modifier, errorTextStyle: TextStyle,
                 errorModifier: Modifier, computationMessagesHandler: (List<String>) -> Unit) {
  val geoms = (rawSpec["layers"] as? List<*>).orEmpty().map { (it as? Map<*, *>)?.get("geom") }
  val svg = PlotSvgExport.buildSvgImageFromRawSpecs(rawSpec)
  ComposeSwingHost.add(JLabel("plot: ${geoms.joinToString()}", ImageIcon(SVGLoader.load(null, svg.byteInputStream(), 1f)), JLabel.LEFT))
}
