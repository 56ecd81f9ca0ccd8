// Stand-in for the host IDE's API of package com.intellij.ui (IconManager), written from this project's calls.
package com.intellij.ui

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

class IconManager private constructor() {
  /** The SVG at the path (it must exist); the stand-in shows it as a placeholder in the SVG's fill colour. */
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon {
    val svg = classLoader.getResourceAsStream(path)?.use { String(it.readAllBytes()) } ?: error("no icon $path")
    val fill = Regex("fill=\"#([0-9a-fA-F]{6})\"").find(svg)?.groupValues?.get(1)?.toInt(16) ?: 0x808080
    // This is a flat placeholder in the first fill colour, not the drawn SVG; cacheKey and flags
    // are ignored.
    return PlaceholderIcon(path, Color(fill))
  }

  companion object {
    private val instance = IconManager()
    @JvmStatic fun getInstance() = instance
  }
}
