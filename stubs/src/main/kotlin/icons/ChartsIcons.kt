// Stand-in for the host IDE's API of package icons (the charts plug-in's icons), written from this project's calls.
package icons

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

object ChartsIcons {
  object Chart { @JvmField val Chart: Icon = PlaceholderIcon("ChartsIcons.Chart.Chart", Color(0x2F80ED)) }
}
