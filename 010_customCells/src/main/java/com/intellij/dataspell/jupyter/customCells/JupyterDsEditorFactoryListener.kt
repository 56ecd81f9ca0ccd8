/*
 * When an editor is created for a Jupyter notebook that is not a console view, notebook statistics
 * are gathered on a pooled thread. These statistics are the version, the size, the cell count, the
 * number of cells per type and the number of tagged cells. The results are passed to
 * JupyterCustomCellsCollector.notebookOpened as a single event.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import java.util.concurrent.Future
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

private class JupyterDsEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor
    // Only EditorImpl instances with a project qualify; editors without a notebook are skipped by
    // the safe call.
    if (editor is EditorImpl && editor.project != null && isJupyter(editor) && !JupyterConsoleUtil.isJupyterConsoleView(editor)) {
      editor.getNotebookOrNull()?.let { notebook -> collectNoteInfo(notebook) }
    }
  }

  /**
   * The returned Future is ignored by editorCreated, so errors in the task are not observed there.
   */
  fun collectNoteInfo(notebook: JupyterNotebook): Future<*> {
    return ApplicationManager.getApplication().executeOnPooledThread {
      val version = notebook.version
      // Size is the length of the serialized JSON in characters divided by 1024 with integer
      // division; for example, 3000 characters give 2.
      val size = notebook.json.toString().length / 1024
      val cellCount = notebook.cellsCount()
      val cells = notebook.computeCells()
      // Cell types that do not occur are missing from this map and are reported as 0 below.
      val countByType = cells.groupingBy { it.cellTypeProvider.jupyterCellType }.eachCount()
      // Counts the cells whose metadata contains a "tags" entry.
      val cellWithTags = cells.count { it.metadata.getJsonNode("tags") != null }

      // The DATA_INPUT count fills the cellImport parameter, and the argument order follows the
      // signature of notebookOpened, not the event's field order.
      JupyterCustomCellsCollector.notebookOpened(version.toString(), size, cellCount,
                                                 countByType[JupyterCellType.CODE] ?: 0,
                                                 countByType[JupyterCellType.MARKDOWN] ?: 0,
                                                 countByType[JupyterCellType.SQL] ?: 0,
                                                 countByType[JupyterCustomCellTypes.DATA_WRANGLER] ?: 0,
                                                 countByType[JupyterCustomCellTypes.VISUALIZATION] ?: 0,
                                                 countByType[JupyterCellType.DATA_INPUT] ?: 0,
                                                 cellWithTags)
    }
  }
}
