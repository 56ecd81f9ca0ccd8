// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.api.actions, written from this project's calls.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.editor.Editor

/** Makes the text of new cells of a notebook editor: a header line ("#%%", "#%% markdown", "#%% <kind>") and the source. */
class NotebookCellLinesEditHelper private constructor() {
  fun makeCell(source: String, type: CellType, kind: String? = null): String? {
    val header = kind ?: if (type == CellType.CODE) "" else type.name.lowercase()
    return (if (header.isEmpty()) "#%%" else "#%% $header") + "\n" + source
  }

  companion object {
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? = editor.getNotebookFileOrNull()?.let { NotebookCellLinesEditHelper() }
  }
}
