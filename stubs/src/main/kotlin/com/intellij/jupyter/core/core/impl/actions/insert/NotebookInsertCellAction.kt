// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions.insert, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Inserts a cell of [type] (and [kind], the header word of a custom cell) below the selected cell, or above it when
 * [forceInsertDirection] is UP, and selects it.
 */
abstract class NotebookInsertCellAction(private val type: CellType, private val kind: String? = null) : JupyterEditorAction() {
  open val forceInsertDirection: ActionDestination? = null

  open fun createActionUpdater(): JupyterActonUpdater = JupyterActonUpdater(listOf { _, e -> e.dataContext.getJupyterEditor() != null })

  open fun onCellInserted(scope: CoroutineScope, editor: EditorImpl, interval: NotebookCellLines.Interval) {}

  override fun update(e: AnActionEvent) = createActionUpdater().update(this, e)

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor() ?: return
    val text = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell("", type, kind) ?: return
    val lines = NotebookCellLines.get(editor)
    val selected = editor.cellSelectionModel?.primarySelectedCell?.ordinal ?: (lines.intervals.size - 1)
    val ordinal = if (forceInsertDirection == ActionDestination.UP) selected else selected + 1
    val interval = WriteCommandAction.writeCommandAction(editor.project!!).withName(templatePresentation.text).let {
      var inserted: NotebookCellLines.Interval? = null
      it.run<RuntimeException> { inserted = NotebookCellLinesDocumentUtils.insertCells(editor.document, lines, text, ordinal, true).first() }
      inserted!!
    }
    editor.cellSelectionModel?.selectSingleCell(interval)
    onCellInserted(e.coroutineScope, editor, interval)
  }
}
