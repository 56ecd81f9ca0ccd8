/*
 * Decides whether the database plugin's run-query intention may be offered inside a notebook. It
 * maps the position being checked to the host notebook document and finds the cell on that line.
 * It refuses only when that cell's Jupyter type is SQL. Both isAvailable variants resolve the
 * notebook virtual file, its PSI file and its document, then share checkByOffset. Any step that
 * fails to resolve answers true, so outside backed notebooks the intention stays available.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions

import com.intellij.database.intentions.RunQueryIntentionActionAvailable
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.sql.psi.impl.SqlFileImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterRunQueryIntentionActionAvailable : RunQueryIntentionActionAvailable {

  override fun isAvailable(editor: Editor, element: PsiFile): Boolean {
    val project = element.project
    // Only injected fragments are checked here: the original file must be a VirtualFileWindow,
    // whose delegate is the host file.
    val virtualFileWindow = element.originalFile.virtualFile as? VirtualFileWindow
    val originVirtualFile = virtualFileWindow?.delegate ?: return true
    val notebook = BackedNotebookVirtualFile.takeIfBacked(originVirtualFile) ?: return true
    if (element is SqlFileImpl) {
      val originPsiFile = PsiManager.getInstance(project).findFile(originVirtualFile) ?: return true
      val document = PsiDocumentManager.getInstance(project).getDocument(originPsiFile) ?: return true
      // Converts the injected file's range into host offsets, so the start offset indexes the
      // notebook document rather than the fragment.
      val injectionLanguageOriginRange = InjectedLanguageManager.getInstance(project).injectedToHost(element, element.textRange)
      return checkByOffset(notebook, document, injectionLanguageOriginRange.startOffset)
    }
    // Injected PSI files that are not SQL are never restricted.
    return true
  }

  /**
   * If the cell under the caret is an SQL cell, running an SQL query from it is forbidden.
   */
  fun isAvailable(editor: Editor): Boolean {
    // The caret offset is already in the notebook document's coordinates, so no injection mapping
    // is needed.
    val offset = editor.caretModel.offset
    val project = editor.project ?: return true
    val originVirtualFile = editor.virtualFile ?: return true
    val notebook = BackedNotebookVirtualFile.takeIfBacked(originVirtualFile) ?: return true
    val originPsiFile = PsiManager.getInstance(project).findFile(originVirtualFile) ?: return true
    val document = PsiDocumentManager.getInstance(project).getDocument(originPsiFile) ?: return true
    return checkByOffset(notebook, document, offset)
  }

  /**
   * The first interval yielded for the offset's line gives the cell. Its ordinal indexes the
   * notebook's cells, for example the third interval loads cell 2, and only an SQL type yields
   * false.
   */
  private fun checkByOffset(notebook: BackedNotebookVirtualFile, document: Document, offset: Int): Boolean {
    val line = document.getLineNumber(offset)
    try {
      val cellRowsIterator = NotebookCellLines.get(document).intervalsIterator(line)
      val cellRows = cellRowsIterator.next()
      val jupyterCell = notebook.notebook.getCell(cellRows.ordinal)
      return jupyterCell.cellTypeProvider.jupyterCellType != JupyterCellType.SQL
    }
    catch (e: IllegalStateException) {
      return true
    }
  }
}
