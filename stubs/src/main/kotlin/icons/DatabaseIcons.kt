// Stand-in for the host IDE's API of package icons (DatabaseIcons), written from this project's calls.
package icons

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

object DatabaseIcons {
  @JvmField val Table: Icon = PlaceholderIcon("DatabaseIcons.Table", Color(0x3C8DBC))
  @JvmField val Col: Icon = PlaceholderIcon("DatabaseIcons.Col", Color(0xC98A2E))
}
