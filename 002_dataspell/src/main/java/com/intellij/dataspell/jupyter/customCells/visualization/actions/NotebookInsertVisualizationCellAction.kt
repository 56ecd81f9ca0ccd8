/*
 * Adds a notebook action that inserts a code cell tagged "visualization" and then fills in its
 * visualization metadata. The action updater keeps the base action's checks and also requires the
 * registry flag, a DataSpell platform and a Python-kind notebook language. After insertion,
 * onCellInserted finds the new cell by its interval ordinal. In the given coroutine scope, it then
 * looks for a data frame in earlier cells and stores it as the cell's variable name.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.jupyter.customCells.findDataFrameInPreviousCells
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.helper.getNotebook
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.jetbrains.python.PythonLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotebookInsertVisualizationCellAction :
  NotebookInsertCellAction(CellType.CODE, "visualization") {

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater()
      .derive {
        // When the notebook cannot be resolved from the event, the safe call yields null, which is
        // not equal to true, so the action is hidden and disabled.
        addEnabledAndVisibleProvider { _, e ->
          isEnabled() && getNotebook(e.dataContext)?.language?.isKindOf(PythonLanguage.getInstance()) == true
        }
      }
  }

  override fun onCellInserted(scope: CoroutineScope, editor: EditorImpl, interval: NotebookCellLines.Interval) {
    // If the backing notebook file, its loaded notebook or the cell at the interval's ordinal is
    // missing, metadata setup is skipped and the cell stays inserted without it.
    val backedNotebookVirtualFile = editor.getNotebookFileOrNull() ?: return
    val notebook = backedNotebookVirtualFile.notebookOrNull ?: return
    val cell = notebook.getCell(interval.ordinal) ?: return
    scope.launch {
      // insert proper default metadata to the cell
      val dataFrameVariable = editor.findDataFrameInPreviousCells(interval)
      // Starts from the cell's existing metadata or the defaults and replaces only variableName,
      // so all other metadata fields stay as they were.
      cell.setVisualizationMetadata(cell.getVisualizationMetadataOrDefault().copy(variableName = dataFrameVariable))
    }
  }

  private fun isEnabled(): Boolean {
    return Registry.`is`("dataspell.visualization.cell.enabled") && PlatformUtils.isDataSpell()
  }
}
