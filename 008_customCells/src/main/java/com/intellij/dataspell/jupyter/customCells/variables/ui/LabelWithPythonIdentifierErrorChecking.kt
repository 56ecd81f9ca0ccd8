/*
 * Label bound to an observable string. It paints a red zigzag under itself whenever its text is
 * not a Python identifier as judged by PyNames, and paints nothing extra otherwise.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bind
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.jetbrains.python.PyNames
import org.jetbrains.annotations.ApiStatus
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JLabel

private fun String.isValidPythonIdentifier(): Boolean {
  return PyNames.isIdentifier(this)
}

@ApiStatus.Internal
class LabelWithPythonIdentifierErrorChecking(property: ObservableProperty<String>) : JLabel(property.get()) {
  init {
    bind(property)
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)

    val validPythonIdentifier = text.isValidPythonIdentifier()
    when (validPythonIdentifier) {
      true -> {}
      false -> {
        (g as Graphics2D).color = JBColor.RED

        // The zigzag runs between y = height - 2 and height; with an unscaled step of 4, each
        // segment goes down to x + 2 and back up at x + 4, repeating across the whole width.
        val y = height - 2
        var x = 0

        val step = JBUI.scale(4)
        while (x < width) {
          g.drawLine(x, y, x + step / 2, y + 2)
          g.drawLine(x + step / 2, y + 2, x + step, y)
          x += step
        }
      }
    }
  }
}
