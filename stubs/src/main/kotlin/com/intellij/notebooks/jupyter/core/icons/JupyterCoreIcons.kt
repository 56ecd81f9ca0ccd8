// Stand-in for the host IDE's API of package com.intellij.notebooks.jupyter.core.icons, written from this project's calls.
package com.intellij.notebooks.jupyter.core.icons

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

object JupyterCoreIcons {
  @JvmField val JupyterProject: Icon = PlaceholderIcon("JupyterProject", Color(0xF37726))
}
