/*
 * Resolves plain Python references to names declared in variable cells above the reference. It
 * also defines the cell iterator that completion shares. resolveName walks variable cells nearest
 * first and returns only the first cell whose declared name equals the reference name, wrapped as
 * a light element at normal rating. When nothing matches, the result is empty and other resolvers
 * decide.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyQualifiedExpression
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.resolve.PyReferenceResolveProvider
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.TypeEvalContext

/** Resolves variable references against names declared in "variable" cells above the reference. */
class VariableCellPyReferenceResolveProvider : PyReferenceResolveProvider {
  override fun resolveName(element: PyQualifiedExpression, context: TypeEvalContext): List<RatedResolveResult> {
    // Only plain reference expressions are resolved; any other qualified expression yields an
    // empty list.
    if (element !is PyReferenceExpression) return listOf()
    val pyFile = element.containingFile ?: return listOf()
    val document = pyFile.project.let { PsiDocumentManager.getInstance(it).getDocument(pyFile) } ?: return listOf()

    val iter = pyFile.cellsAboveTextOffsetIterator(document, element.textOffset)
    for ((cell, cellTypeProvider) in iter) {
      val (varName, varType) = cellTypeProvider.declaredVariable(pyFile, cell)
      // The first match wins, so a nearer cell shadows a farther cell declaring the same name.
      if (varName != null && varName == element.name) {
        val light = VariableCellLightElement(document, element.containingFile, cell, varName, varType)
        return listOf(RatedResolveResult(RatedResolveResult.RATE_NORMAL, light))
      }
    }
    return listOf()
  }
}

private fun <T> emptyIterator(): Iterator<T> = emptyList<T>().iterator()

/**
 * Yields variable cells lying wholly above the line of textOffset, nearest first; empty when the
 * file is not a notebook or the offset is past the end of the document.
 */
internal fun PsiFile.cellsAboveTextOffsetIterator(document: Document, textOffset: Int): Iterator<Pair<JupyterCell, JupyterVariableCellTypeProvider>> {
  val virtualFile = this.virtualFile ?: return emptyIterator()
  val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(virtualFile) ?: return emptyIterator()
  val notebook = jupyterVirtualFile.notebookOrNull ?: return emptyIterator()
  val cellLines = NotebookCellLines.get(document)

  // An offset past the end of the text yields an empty iterator instead of a line lookup.
  if (textOffset <= document.textLength) {
    val line = document.getLineNumber(textOffset)
    val cellsAboveLine = cellLines.intervals.indexOfLast { interval ->
      val lines = interval.lines
      lines.last < line
    }

    // With -1 the range is empty. The interval index is used directly as the notebook cell index,
    // and the sequence is lazy, so resolve stops fetching cells at its first match.
    return (cellsAboveLine downTo 0)
      .asSequence()
      .map { i -> notebook.getCell(i) }
      .filter { cell -> cell.cellTypeProvider is JupyterVariableCellTypeProvider }
      .map { cell -> cell to (cell.cellTypeProvider as JupyterVariableCellTypeProvider) }
      .iterator()
  }
  return emptyIterator()
}
