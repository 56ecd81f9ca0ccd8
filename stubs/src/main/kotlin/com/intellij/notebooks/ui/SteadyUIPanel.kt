// Stand-in for the host IDE's API of package com.intellij.notebooks.ui, written from this project's calls.
package com.intellij.notebooks.ui

import javax.swing.JPanel
import javax.swing.plaf.PanelUI

/** A panel that keeps the UI it is given. */
open class SteadyUIPanel(panelUI: PanelUI) : JPanel() {
  init { setUI(panelUI) }
}
