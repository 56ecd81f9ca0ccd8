/*
 * Turns a selected Data Wrangler cell into an ordinary code cell that holds the source saved in
 * its Data Wrangler metadata. update hides the action for every other cell type and enables it
 * only when that metadata is present. actionPerformed copies the metadata source into the notebook
 * model, builds a code cell from it and, in one named write command, inserts the new cell directly
 * after the original and selects it. It then registers output removal for the original cell with
 * the undo manager and deletes that cell from the document.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.actions

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterDataWranglerCellMetadata
import com.intellij.dataspell.jupyter.customCells.dataWrangler.getDataWranglerMetadata
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.RemoveOutputsUndoableAction
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.project.Project

internal class JupyterDataWranglerConvertToCodeAction private constructor() : AnAction() {
  override fun update(e: AnActionEvent) {
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext)

    // A missing selection or any other cell type hides the action entirely, so only Data Wrangler
    // cells can show it, and those without metadata show it disabled.
    if (interval == null || JupyterCellLinesProvider.Util.getJupyterCellType(interval) != JupyterCustomCellTypes.DATA_WRANGLER) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    e.presentation.setVisible(true)
    val dataWranglerMetadata: JupyterDataWranglerCellMetadata?

    dataWranglerMetadata = getNotebookFile(e)?.notebook?.getCellOrNull(interval.ordinal)?.getDataWranglerMetadata()

    // The metadata is looked up by the interval's ordinal in the notebook model, so a cell that
    // has no Data Wrangler metadata leaves the action visible but disabled.
    e.presentation.setEnabled(dataWranglerMetadata != null)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    val notebookFile = getNotebookFile(e) ?: return
    val cell: JupyterCell = notebookFile.notebook.getCell(interval.ordinal)
    val editorImpl = e.dataContext.getJupyterEditor() ?: return
    val project: Project = editorImpl.project ?: return
    val dataWranglerMetadata: JupyterDataWranglerCellMetadata? = cell.getDataWranglerMetadata()

    // When the metadata is missing, the source becomes empty and the inserted code cell has no
    // text; the action still runs.
    val source = dataWranglerMetadata?.source ?: ""

    // This overwrites the model cell's source before any document edit, outside the write command
    // below.
    cell.source = source

    val lineManager = NotebookCellLinesEditHelper.getOrNull(editorImpl) ?: return
    val cellInfo = lineManager.makeCell(cell.source, CellType.CODE) ?: return

    WriteCommandAction.writeCommandAction(project).withName(e.presentation.text).run<RuntimeException> {
      val document: DocumentEx = editorImpl.document
      // Insertion goes right below the original: a Data Wrangler cell at ordinal 3 gets its code
      // cell at ordinal 4. first() takes the interval of the single inserted cell so that it can
      // be selected.
      val insertionInterval = NotebookCellLinesDocumentUtils.insertCells(
        document, NotebookCellLines.get(editorImpl), cellInfo, interval.ordinal + 1, false
      ).first()
      val notebookCellSelectionModel = editorImpl.cellSelectionModel
      notebookCellSelectionModel?.selectSingleCell(insertionInterval)

      // Contents are captured from the original interval, not the new one, before that cell is
      // removed.
      val cellContent = NotebookCellsContents(editorImpl, listOf(interval))

      // Output removal for the original cell is reported to the undo manager before the removal,
      // inside the same command.
      val action = RemoveOutputsUndoableAction(editorImpl, cellContent)
      UndoManager.getInstance(project).undoableActionPerformed(action)

      NotebookCellLinesDocumentUtils.removeCell(document, interval, NotebookIntervalPointerFactory.get(project, document))
    }
  }

  /**
   * update reads only the data context and the notebook model, so it runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
