// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.visualization, written from this project's calls.
package com.intellij.notebooks.ui.visualization

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.Editor
import java.awt.Color
import java.util.function.Supplier

/** Sizes, layers and colours of the notebook editor. */
object NotebookEditorAppearance {
  const val cellBackgroundHighlightLayer = 4000
  const val cellToolbarInlayPriority = 100
  const val cellToolbarTotalHeight = 28
  val codeCellBackgroundColor: Supplier<Color> = Supplier { Color(0xF2F4F7) }
}

object NotebookUtil {
  @JvmStatic fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance = NotebookEditorAppearance

  /** A notebook's own editor (not a diff or preview): every notebook editor of the stand-in. */
  @JvmStatic fun isOrdinaryNotebookEditor(editor: Editor): Boolean = isJupyter(editor)
}
