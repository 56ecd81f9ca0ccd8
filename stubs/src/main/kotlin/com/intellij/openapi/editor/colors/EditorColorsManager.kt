// Stand-in for the host IDE's API of package com.intellij.openapi.editor.colors, written from this project's calls.
package com.intellij.openapi.editor.colors

import java.awt.Color

/** The stand-in's one colour scheme, the light one. */
class EditorColorsScheme(val defaultBackground: Color)

class EditorColorsManager {
  val globalScheme = EditorColorsScheme(Color.WHITE)

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance() = instance
  }
}
