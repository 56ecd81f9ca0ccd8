// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.Font
import java.awt.Insets

object JBInsets {
  @JvmStatic fun emptyInsets() = Insets(0, 0, 0, 0)
}

object JBFont {
  @JvmStatic fun small(): Font = Font(Font.DIALOG, Font.PLAIN, 11)
}
