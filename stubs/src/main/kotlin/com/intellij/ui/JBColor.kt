// Stand-in for the host IDE's API of package com.intellij.ui, written from this project's calls.
package com.intellij.ui

import java.awt.Color

/** A colour for the light and the dark look; the stand-in's look is light. */
class JBColor(light: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(light.rgb) {
  companion object {
    @JvmField val RED = JBColor(Color.RED, Color(0xFF6464))
  }
}
