// Stand-in for the host IDE's API of package com.intellij.openapi.editor.colors, written from this project's calls.
package com.intellij.openapi.editor.colors

import com.intellij.util.messages.Topic
import java.awt.Color

/** A named colour of a scheme. */
class ColorKey private constructor(val externalName: String) {
  companion object {
    @JvmStatic fun createColorKey(name: String) = ColorKey(name)
  }
}

/** The stand-in's one colour scheme, the light one; it defines no named colours. */
class EditorColorsScheme(val defaultBackground: Color) {
  /**
   * Always null here; the IDE's scheme returns its defined colours.
   */
  fun getColor(key: ColorKey): Color? = null
}

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme)
}

class EditorColorsManager {
  val globalScheme = EditorColorsScheme(Color.WHITE)

  companion object {
    @JvmField val TOPIC = Topic("global scheme change", EditorColorsListener::class.java)
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance() = instance
  }
}
