// Stand-in for the host IDE's API of package com.intellij.ui.components.panels, written from this project's calls.
package com.intellij.ui.components.panels

import java.awt.LayoutManager
import javax.swing.JPanel

/** A panel that paints no background of its own. */
open class NonOpaquePanel(layout: LayoutManager) : JPanel(layout) {
  init {
    isOpaque = false
  }
}
