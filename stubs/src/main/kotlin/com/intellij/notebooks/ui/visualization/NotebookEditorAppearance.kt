// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.visualization, written from this project's calls.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.colors.ColorKey

object NotebookEditorAppearance {
  @JvmField val EDITOR_BACKGROUND: ColorKey = ColorKey.createColorKey("JUPYTER.EDITOR_BACKGROUND")
}
