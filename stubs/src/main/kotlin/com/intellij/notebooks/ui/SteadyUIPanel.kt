// Stand-in for the host IDE's API of package com.intellij.notebooks.ui, written from this project's calls.
package com.intellij.notebooks.ui

import javax.swing.JPanel
import javax.swing.plaf.PanelUI

/** A panel that keeps the UI it was made with. */
open class SteadyUIPanel(private val steadyUi: PanelUI) : JPanel() {
  init {
    setUI(steadyUi)
  }

  override fun updateUI() {
    @Suppress("SENSELESS_COMPARISON") if (steadyUi != null) setUI(steadyUi)
  }
}
