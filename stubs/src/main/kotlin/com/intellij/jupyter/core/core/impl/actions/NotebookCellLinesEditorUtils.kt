// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType

object NotebookCellLinesEditorUtils {
  /** Moves the caret to the line and scrolls there. */
  fun scrollTo(editor: Editor, line: Int, scrollType: ScrollType) {
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(line))
    editor.scrollingModel.scrollToCaret(scrollType)
  }

  /** The stand-in's editor keeps no caret or scroll position of its own to restore after an edit. */
  fun <T> withIgnoreStandardEditorPositionKeeper(editor: Editor, action: () -> T): T = action()
}
