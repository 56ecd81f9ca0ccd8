// Stand-in for the host IDE's API of package icons, written from this project's calls.
package icons

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

object DatabaseIcons {
  @JvmField val ToolWindowDatabase: Icon = PlaceholderIcon("DatabaseIcons.ToolWindowDatabase", Color(0x5C6BC0))
}
