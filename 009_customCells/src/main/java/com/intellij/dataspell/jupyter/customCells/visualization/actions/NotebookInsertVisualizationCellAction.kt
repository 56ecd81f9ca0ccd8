/*
 * Inserts a code cell of the "visualization" kind into a notebook, and the action is enabled and
 * visible only when a registry flag is on and the IDE is DataSpell. After insertion, it finds the
 * notebook cell at the inserted interval's ordinal and hands that cell to a coroutine for the
 * follow-up work.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.launch

class NotebookInsertVisualizationCellAction : NotebookInsertCellAction(NotebookCellLines.CellType.CODE, "visualization") {

  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    // Adds one more provider to the updater inherited from the parent, so the flag and IDE check
    // is applied on top of the parent's rules.
    addEnabledAndVisibleProvider { _, _ -> isEnabled() }
  }

  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    val file = editor.getNotebookFileOrNull() ?: return
    val jupyterNotebook = file.notebookOrNull ?: return
    // If there is no notebook file, no parsed notebook or no cell at this ordinal, the method
    // returns without doing anything.
    val insertedCell = jupyterNotebook.getCell(interval.ordinal) ?: return

    // The follow-up runs in a coroutine launched on the current thread's coroutine scope, so this
    // method returns without waiting for it.
    currentThreadCoroutineScope().launch { onCellInsertedCoroutine(editor, interval, insertedCell) }
  }

  private fun isEnabled(): Boolean = Registry.`is`("dataspell.visualization.cell.enabled") && PlatformUtils.isDataSpell()
}
