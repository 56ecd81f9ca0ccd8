/*
 * A label that rechecks its current text with PyNames.isIdentifier on every repaint, so the mark
 * under invalid names always follows the text.
 */
package com.intellij.dataspell.jupyter.customCells.variable.ui

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.jetbrains.python.PyNames
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JLabel
import org.jetbrains.annotations.Nls

class LabelWithPythonIdentifierErrorChecking(@Nls text: String) : JLabel(text) {

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    val text = text
    if (!text.isValidPythonIdentifier()) {
      // Draw a red wavy underline below invalid identifiers
      val g2d = g as Graphics2D
      g2d.color = JBColor.RED
      val y = height - 2
      var x = 0
      val step = JBUI.scale(4)
      // At scale 1 the step is 4, so each pass drops two pixels by x+2 and climbs back by x+4; the
      // last period may run past width.
      while (x < width) {
        g2d.drawLine(x, y, x + step / 2, y + 2)
        g2d.drawLine(x + step / 2, y + 2, x + step, y)
        x += step
      }
    }
  }

}

private fun String.isValidPythonIdentifier() = PyNames.isIdentifier(this)
