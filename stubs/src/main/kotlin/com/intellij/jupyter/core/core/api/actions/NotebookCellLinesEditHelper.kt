// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.api.actions, written from this project's calls.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor

/** Makes the text of new cells for a notebook document. */
class NotebookCellLinesEditHelper private constructor() {
  /** A cell's header line ("#%%", with the cell's header word: its custom type, or markdown/raw) and its source. */
  fun makeCell(source: String, type: CellType, cellHeader: String?): String? {
    val header = cellHeader?.ifEmpty { null } ?: when (type) { CellType.CODE -> null; CellType.MARKDOWN -> "markdown"; CellType.RAW -> "raw" }
    return NotebookCellLines.MARKER + (header?.let { " $it" } ?: "") + "\n" + source
  }

  companion object {
    private val instance = NotebookCellLinesEditHelper()
    /** For an editor of a notebook document. */
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? = instance.takeIf { NotebookCellLines.hasSupport(editor.document) }
  }
}
