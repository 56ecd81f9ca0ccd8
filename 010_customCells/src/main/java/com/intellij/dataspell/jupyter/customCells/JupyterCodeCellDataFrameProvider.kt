/*
 * Finds which pandas DataFrame variable a Jupyter code cell shows as its result. The cell's
 * ordinal is turned into its last line, and that line's start offset is located in the notebook's
 * PSI file. From there the code finds the enclosing expression statement, stepping back over
 * whitespace and comments. The expression is accepted only when it is a bare reference whose
 * inferred type is the pandas DataFrame class. The PSI lookup is marked as needing a background
 * thread and a read lock, so callers must supply both.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.getCellByOrdinal
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.python.PyElementTypes
import com.jetbrains.python.psi.PyExpressionStatement
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterCodeCellDataFrameProvider : JupyterCellDataFrameProvider {
  /**
   * Example: a cell ending in `df` whose type resolves to DataFrame gives "df", while a cell
   * ending in `df.head()` gives null because its expression is a call, not a reference.
   */
  override fun getDataFrameVariableName(editor: Editor, ordinal: Int, cell: JupyterCell): String? {
    if (cell.cellType != JupyterCellType.CODE) return null
    val interval = editor.getCellByOrdinal(ordinal)
    val expr = getLastPsiElement(editor, interval.lines.last)
    if (expr is PyReferenceExpression && isPandasDataFrameType(expr, editor.project!!)) {
      return expr.name
    }
    return null
  }

  private fun isPandasDataFrameType(expression: PyReferenceExpression, project: Project): Boolean {
    // A deep code insight context lets inference go beyond the current file to resolve the type.
    val context = TypeEvalContext.deepCodeInsight(project)
    val expressionType = context.getType(expression)
    return isPandasDataFrameType(expressionType)
  }

  private fun isPandasDataFrameType(type: PyType?): Boolean {
    if (type == null) return false
    // The match is by exact qualified name, so a subclass of DataFrame, or any type that is not a
    // PyClassType, yields false.
    return (type is PyClassType && type.pyClass.qualifiedName == "pandas.core.frame.DataFrame")
  }

  companion object {
    /**
     * Returns null when the editor, its project, its notebook file or the line is missing, and
     * otherwise hands on the start offset of that line.
     */
    fun getLastPsiElement(editor: Editor?, lastLine: Int?): PsiElement? {
      val project = editor?.project ?: return null
      val virtualFile = editor.getNotebookFileOrNull()?.file ?: return null
      val document = editor.document
      val lastLineOffset = lastLine?.let { document.getLineStartOffset(it) } ?: return null
      return getLastPsiElementImpl(project, virtualFile, lastLineOffset)
    }

    // Returns the expression of the last expression statement at the offset, skipping trailing whitespace and comments.
    @RequiresBackgroundThread
    @RequiresReadLock
    private fun getLastPsiElementImpl(project: Project, virtualFile: VirtualFile, offset: Int): PsiElement? {
      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return null
      // If nothing is found and the offset equals the file's end, it retries one character
      // earlier, so an empty final line still reaches the element before it.
      val firstLine = (psiFile.findElementAt(offset) ?: (if (psiFile.endOffset != offset) null else psiFile.findElementAt(offset - 1))) ?: return null

      // Non-whitespace elements are lifted to their enclosing PyExpressionStatement; a last line
      // holding an assignment or import has none, so the result is null.
      val exprStmt = firstLine.let { if (it.isSpaceOrComment()) it else PsiTreeUtil.getParentOfType(it, PyExpressionStatement::class.java) } ?: return null

      var lastChild = exprStmt
      // Steps back through previous siblings until reaching real code; running out of siblings
      // gives null.
      while (lastChild.isSpaceOrComment()) {
        lastChild = lastChild.prevSibling ?: return null
      }

      if (lastChild.elementType == PyElementTypes.EXPRESSION_STATEMENT) {
        // The first child of an expression statement is the expression itself, such as the
        // PyReferenceExpression checked by the caller.
        return lastChild.firstChild
      }

      return null
    }

    private fun PsiElement.isSpaceOrComment(): Boolean {
      return this is PsiWhiteSpace || this is PsiComment
    }
  }
}
