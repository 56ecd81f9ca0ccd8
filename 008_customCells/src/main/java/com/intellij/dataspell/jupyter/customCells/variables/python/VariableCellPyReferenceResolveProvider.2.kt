package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

private fun <T> emptyIterator(): Iterator<T> = emptyList<T>().iterator()

/**
 * Yields variable cells lying wholly above the line of textOffset, nearest first; empty when the
 * file is not a notebook or the offset is at or past the end of the document.
 */
internal fun cellsAboveTextOffsetIterator(psiFile: PsiFile, document: Document, textOffset: Int): Iterator<Pair<JupyterCell, JupyterVariableCellTypeProvider>> {
  val virtualFile = psiFile.virtualFile ?: return emptyIterator()
  val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(virtualFile) ?: return emptyIterator()
  val notebook = jupyterVirtualFile.notebookOrNull ?: return emptyIterator()
  val cellLines = NotebookCellLines.get(document)

  if (textOffset < document.textLength) {
    val line = document.getLineNumber(textOffset)
    // Index of the last interval ending before the line, or -1 when none does; then the downTo
    // range is empty.
    val cellsAboveLine = cellLines.intervals.indexOfLast { interval ->
      val lines = interval.lines
      lines.last < line
    }

    // Interval index is used as the notebook cell index, so intervals and cells are assumed to
    // line up one to one.
    return (cellsAboveLine downTo 0)
      .asSequence()
      .map { i -> notebook.getCell(i) }
      .filter { cell -> cell.cellTypeProvider is JupyterVariableCellTypeProvider }
      .map { cell -> cell to (cell.cellTypeProvider as JupyterVariableCellTypeProvider) }
      .iterator()
  }
  return emptyIterator()
}
