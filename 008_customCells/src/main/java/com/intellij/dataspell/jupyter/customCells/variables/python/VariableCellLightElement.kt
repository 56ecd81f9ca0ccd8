/*
 * A light PSI element that stands for a name declared in a variable cell. Resolving creates it,
 * and it then serves documentation, navigation, typing and renaming. Its text range covers the
 * cell's whole lines and is computed once, at construction, from the document's notebook cell
 * lines. The type is fixed when the element is built. Renaming delegates to the cell's provider,
 * and equivalence compares the file and the cell id.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.navigation.NavigationItem
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.light.LightElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.jetbrains.python.psi.PyTypedElement
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext

/** PSI element for a name bound in a custom "variable" cell. */
class VariableCellLightElement(
  private val document: Document,
  private val cellFile: PsiFile,
  val cell: JupyterCell,
  private val name: String,
  val type: PyType?,
) : LightElement(cellFile.manager, cellFile.language), NavigationItem, PyTypedElement, PsiNamedElement {
  /**
   * Assigned in the init block below, from the document state at construction time.
   */
  private val cellTextRange: TextRange

  override fun getTextRange(): TextRange = cellTextRange

  override fun getText(): String = cell.source

  override fun getContainingFile(): PsiFile = cellFile

  override fun getName(): String = name

  override fun toString(): String = "VariableCellLightElement(${cell.id})"

  /**
   * The start of the cell's first line, which is also where navigate places the caret.
   */
  override fun getTextOffset(): Int = textRange.startOffset

  override fun navigate(requestFocus: Boolean) {
    OpenFileDescriptor(project, cellFile.virtualFile, textRange.startOffset).navigate(requestFocus)
  }

  override fun canNavigate(): Boolean = true

  override fun canNavigateToSource(): Boolean = true

  init {
    val notebookCellLines = NotebookCellLines.get(document)
    // cell.index must be non-null, or !! throws, and it is used as an index into the document's
    // cell intervals.
    val varOffset = notebookCellLines.intervals[cell.index!!]
    val startOffset = document.getLineStartOffset(varOffset.lines.first)
    val endOffset = document.getLineEndOffset(varOffset.lines.last)
    cellTextRange = TextRange(startOffset, endOffset)
  }

  /**
   * The context and key are ignored; the constructor's type is returned as is.
   */
  override fun getType(context: TypeEvalContext, key: TypeEvalContext.Key): PyType? = type

  override fun getUseScope(): SearchScope = cellFile.useScope

  override fun getResolveScope(): GlobalSearchScope = cellFile.resolveScope

  override fun setName(name: String): PsiElement {
    val cellTypeProvider = cell.cellTypeProvider
    // For a cell whose provider is not a variable provider, renaming does nothing and returns this
    // same element.
    if(cellTypeProvider !is JupyterVariableCellTypeProvider) return this
    cellTypeProvider.renameVariable(cell, name)
    // Returns a new element with the new name and the old type, with its range recomputed from the
    // current document.
    return VariableCellLightElement(document, cellFile, cell, name, type)
  }

  override fun isEquivalentTo(another: PsiElement?): Boolean {
    if (another !is VariableCellLightElement) return false
    // Equivalence compares the file and the cell id only, so two elements for one cell match even
    // if their names differ.
    return containingFile.virtualFile == another.containingFile.virtualFile && cell.id == another.cell.id
  }
}
