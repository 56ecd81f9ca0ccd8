// Stand-in for Jewel's API of package org.jetbrains.jewel.foundation.theme, written from this project's calls.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The stand-in's theme is the light one. */
interface JewelTheme {
  companion object {
    val isDark: Boolean get() = false
  }
}

/** The theme's grays; the stand-in's palette has none, so callers use their own tables. */
class ThemeColorPalette {
  fun grayOrNull(index: Int): Color? = null
}

val LocalColorPalette = staticCompositionLocalOf { ThemeColorPalette() }
