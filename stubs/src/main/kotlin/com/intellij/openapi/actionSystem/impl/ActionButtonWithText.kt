// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem.impl, written from this project's calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import javax.swing.JButton

/** A toolbar button showing its action's text and icon; a down arrow when it opens a popup. */
open class ActionButtonWithText(val action: AnAction, val presentation: Presentation, val place: String, minimumSize: Dimension) : JButton() {
  init {
    this.minimumSize = minimumSize
    refresh()
  }

  open fun shallPaintDownArrow(): Boolean = false

  fun setHorizontalTextAlignment(alignment: Int) { horizontalAlignment = alignment }

  /** Shows the presentation's current text and icon. */
  fun refresh() {
    text = presentation.text.orEmpty() + if (shallPaintDownArrow()) " v" else ""
    icon = presentation.icon
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
  }
}
