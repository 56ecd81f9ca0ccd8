// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.visualization, written from this project's calls.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.colors.ColorKey

/** Sizes, layers and colours of the notebook editor. */
object NotebookEditorAppearance {
  @JvmField val EDITOR_BACKGROUND: ColorKey = ColorKey.createColorKey("JUPYTER.EDITOR_BACKGROUND")
  const val cellBackgroundHighlightLayer = 4000
  const val cellToolbarInlayPriority = 100
  const val cellToolbarTotalHeight = 28
  val codeCellBackgroundColor: java.util.function.Supplier<java.awt.Color> = java.util.function.Supplier { java.awt.Color(0xF2F4F7) }
}
