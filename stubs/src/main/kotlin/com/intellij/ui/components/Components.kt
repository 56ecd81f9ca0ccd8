// Stand-in for the host IDE's API of package com.intellij.ui.components, written from this project's calls.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel

/** A button that would show an arrow; the stand-in's is a plain button. */
class DisclosureButton : JButton() {
  fun setArrowIcon(icon: Icon?) {}
}

class JBLoadingPanel(layout: BorderLayout?, parent: Disposable) : JPanel(layout ?: BorderLayout())
