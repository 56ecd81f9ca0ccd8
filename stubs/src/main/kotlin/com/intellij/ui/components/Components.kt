// Stand-in for the host IDE's API of package com.intellij.ui.components, written from this project's calls.
package com.intellij.ui.components

import javax.swing.JTextField
import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane

/** A button that would show an arrow; the stand-in's is a plain button. */
class DisclosureButton : JButton() {
  fun setArrowIcon(icon: Icon?) {}
}

/**
 * parent is ignored, and no loading indicator is ever shown.
 */
class JBLoadingPanel(layout: BorderLayout?, parent: Disposable) : JPanel(layout ?: BorderLayout())

/** A link that runs [perform] when clicked. */
class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
  init {
    addActionListener { perform(it) }
    isBorderPainted = false
    isContentAreaFilled = false
  }
}

class JBScrollPane(view: Component, vsbPolicy: Int, hsbPolicy: Int) : JScrollPane(view, vsbPolicy, hsbPolicy)

class JBTextField(text: String = "", columns: Int = 0) : JTextField(text, columns)
