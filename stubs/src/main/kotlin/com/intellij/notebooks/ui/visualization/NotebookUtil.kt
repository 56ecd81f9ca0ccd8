// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.visualization, written from this project's calls.
package com.intellij.notebooks.ui.visualization

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.editor.Editor

object NotebookUtil {
  @JvmStatic fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance = NotebookEditorAppearance

  /** A notebook's own editor (not a diff or preview): every notebook editor of the stand-in. */
  @JvmStatic fun isOrdinaryNotebookEditor(editor: Editor): Boolean = isJupyter(editor)
}
