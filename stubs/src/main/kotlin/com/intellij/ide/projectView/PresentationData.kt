// Stand-in for the host IDE's API of package com.intellij.ide.projectView, written from this project's calls.
package com.intellij.ide.projectView

import com.intellij.ui.ColoredFragment
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

class PresentationData {
  val coloredText = mutableListOf<ColoredFragment>()
  private var icon: Icon? = null

  fun addText(text: String, attributes: SimpleTextAttributes) { coloredText.add(ColoredFragment(text, attributes)) }
  fun clearText() = coloredText.clear()
  fun setIcon(icon: Icon?) { this.icon = icon }
  fun getIcon(open: Boolean): Icon? = icon
}
