// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions.insert, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Inserts a new empty cell of [cellType] with header word [commentChar] below the selected cell (or at the end). */
open class NotebookInsertCellAction(private val cellType: CellType, private val commentChar: String?) : AnAction() {
  /** A fixed direction; null inserts below. */
  open val forceInsertDirection: ActionDestination? = null

  open fun createActionUpdater(): JupyterActonUpdater = JupyterActonUpdater.create()

  /** Called with the new cell once it is in the notebook. */
  open fun onCellInserted(scope: CoroutineScope, editor: EditorImpl, interval: NotebookCellLines.Interval) {}

  override fun update(e: AnActionEvent) = createActionUpdater().update(this, e)

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
    val count = NotebookCellLines.get(editor).intervals.size
    val selected = NotebookDataContext.getSelectedCellInterval(e.dataContext)?.ordinal
    val at = when {
      selected == null -> count
      forceInsertDirection == ActionDestination.UP -> selected
      else -> selected + 1
    }
    val text = helper.makeCell("", cellType, commentChar) ?: return
    val interval = helper.replaceCells(at, at - 1, text, "Insert Cell").firstOrNull() ?: return
    println("cell inserted: $at: ${text.lineSequence().first()}")
    runBlocking { onCellInserted(this, editor, interval) }
  }
}
