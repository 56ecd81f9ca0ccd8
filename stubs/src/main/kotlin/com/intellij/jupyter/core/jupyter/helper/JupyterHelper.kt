// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.helper, written from this project's calls.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile

fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun Editor.getNotebookFile(): BackedNotebookVirtualFile = getNotebookFileOrNull() ?: error("not a notebook editor")

fun Editor.getNotebookOrNull(): JupyterNotebook? = getNotebookFileOrNull()?.notebookOrNull

/** The notebook file of the event's editor, else of its file. */
fun getNotebookFile(e: AnActionEvent): BackedNotebookVirtualFile? =
  e.getData(CommonDataKeys.EDITOR)?.getNotebookFileOrNull() ?: e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun getNotebook(dataContext: DataContext): JupyterNotebook? = dataContext.getData(CommonDataKeys.EDITOR)?.getNotebookOrNull()

fun DataContext.getJupyterEditor(): EditorImpl? = getData(CommonDataKeys.EDITOR)?.takeIf { it.getNotebookFileOrNull() != null } as? EditorImpl

/** The notebook cell of the context editor's selected cell. */
fun DataContext.getSelectedJupyterCell(): JupyterCell? {
  val editor = getData(CommonDataKeys.EDITOR) ?: return null
  val interval = editor.cellSelectionModel?.primarySelectedCell ?: return null
  return editor.getNotebookOrNull()?.getCellOrNull(interval.ordinal)
}

fun BackedNotebookVirtualFile.getJupyterNotebookOrNull(): JupyterNotebook? = notebookOrNull

fun NotebookCellLines.Interval.toJupyterCell(file: BackedNotebookVirtualFile): JupyterCell? = file.notebookOrNull?.getCellOrNull(ordinal)

object JupyterHelper {
  fun getSelectedIntervals(editor: Editor): List<NotebookCellLines.Interval>? = editor.cellSelectionModel?.selectedCells

  fun getJupyterNotebook(editor: Editor): JupyterNotebook? = editor.getNotebookOrNull()

  fun getJupyterFile(editor: Editor): BackedNotebookVirtualFile? = editor.getNotebookFileOrNull()

  /** The notebook file of an .ipynb file, as the PSI knows it. */
  fun getJupyterVirtualFileByOriginalVirtualFile(file: VirtualFile): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(file)
}

/**
 * This stub ignores the editor and destination arguments and only selects the cell, so unlike its
 * name it moves neither the caret nor the focus.
 */
object JupyterActionHelper {
  /** Selects the whole cell [interval]. */
  fun selectAndFocusFullCell(model: NotebookCellSelectionModel, interval: NotebookCellLines.Interval, editor: Editor, destination: ActionDestination) =
    model.selectSingleCell(interval)
}
fun isJupyter(editor: Editor): Boolean = editor.getNotebookFileOrNull() != null

/** The notebook cell of the editor's cell [ordinal]. */
fun getJupyterCell(editor: Editor, ordinal: Int): JupyterCell? = editor.getNotebookOrNull()?.getCellOrNull(ordinal)
