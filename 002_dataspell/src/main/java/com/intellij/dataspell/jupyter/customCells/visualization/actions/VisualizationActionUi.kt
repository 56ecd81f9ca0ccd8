/*
 * Builds small info labels for visualization action UI, with the small JBFont unless a font is
 * given, the label-info foreground color and a 2-pixel scaled left inset.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls
import java.awt.Font
import javax.swing.JLabel

object VisualizationActionUi {
  @JvmStatic
  fun createInfoLabel(@Nls text: String, font: Font? = null): JLabel {
    return JLabel(text).apply {
      this.font = font ?: JBFont.small()
      foreground = UIUtil.getLabelInfoForeground()
      border = JBUI.Borders.emptyLeft(2)
    }
  }
}
