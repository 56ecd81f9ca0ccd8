// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

interface TextComponentAccessor<T : Component> {
  fun getText(component: T): String
  fun setText(component: T, text: String)
}

/** A text field with a "..." button beside it. */
class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
  val textField = JTextField(30)
  val button = JButton("...")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
  }

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    textField.isEnabled = enabled
    button.isEnabled = enabled
  }
}
