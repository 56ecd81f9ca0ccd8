/*
 * Finds the name of a pandas DataFrame variable that a notebook cell can use. It first scans up to
 * three preceding cells, then falls back to DataFrames reported by the Python environment store.
 * SQL and data-input cells give their variable name from cell metadata. Code cells count only when
 * their last line holds a bare reference whose inferred type is exactly pandas DataFrame.
 * getLastPsiElement finds that reference by turning the line into an offset and walking the Python
 * PSI backwards past whitespace and comments.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.dataspell.jupyter.customCells.sql.metadata.getSqlMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.helper.getJupyterCell
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellByOrdinal
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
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
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import com.jetbrains.python.psi.PyExpressionStatement
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Number of cells scanned beyond the one just before the current cell, so at most three cells are
 * visited.
 */
private const val CELL_LOOKUP_OFFSET: Int = 2

private const val PANDAS_DATA_FRAME_CLASS_FQN: String = "pandas.core.frame.DataFrame"

/**
 * A match from a preceding cell wins. The environment result, fetched before the read action, is
 * returned only when no scanned cell yields a name.
 */
@RequiresBackgroundThread
suspend fun findDataFrameInPreviousCells(editor: EditorImpl, currentInterval: NotebookCellLines.Interval): String? {
  val project = editor.project ?: return null
  // First, try to find DataFrame in Python environment variables
  val notebookFile = editor.getNotebookFileOrNull()
  // Null when the editor has no notebook file, which leaves only the cell scan.
  val pythonVariablesNames = notebookFile?.file?.let {
    val variables = getDataFramesFromPythonEnv(project, it)
    variables.firstOrNull()
  }
  // Then, try to find DataFrame in previous cells
  val fromCells = readAction {
    // For current ordinal 5 the loop visits 4, 3, then 2, nearest first. For ordinal 0 the range
    // -1 downTo 0 is empty, so the environment result is returned.
    val currentCellOrdinal = currentInterval.ordinal - 1
    val firstVisitedCellOrdinal = maxOf(0, currentCellOrdinal - CELL_LOOKUP_OFFSET)
    for (ordinal in currentCellOrdinal downTo firstVisitedCellOrdinal) {
      getDataFrameValue(project, editor, ordinal)?.let {
        return@readAction it
      }
    }
    return@readAction pythonVariablesNames
  }
  return fromCells
}

fun getDataFramesFromPythonEnv(project: Project, virtualFile: VirtualFile): List<String> {
  // Keeps the store's order, so firstOrNull in the caller picks the earliest listed DataFrame. A
  // missing variable list gives an empty list.
  val childList = JupyterEnvironmentStore.getInstance(project).getFrameVariables(virtualFile) ?:  return emptyList()
  val dataFrames = mutableListOf<String>()
  for (i in 0 until childList.size()) {
    val value = childList.getValue(i)
    if (value is DataFrameDebugValue) {
      dataFrames.add(value.name)
    }
  }
  return dataFrames
}

/**
 * Returns null for a missing cell and for any cell type other than SQL, data input or code.
 */
private fun getDataFrameValue(project: Project, editor: EditorImpl, ordinal: Int): String? {
  val jupyterCell = editor.getJupyterCell(ordinal) ?: return null
  return when (jupyterCell.cellTypeProvider.jupyterCellType) {
    JupyterCellType.SQL -> {
      return getSqlMetadata(jupyterCell)?.variableName
    }
    JupyterCellType.DATA_INPUT -> {
      // Plain data-input metadata takes precedence over table metadata.
      return getDataInputMetadata(jupyterCell)?.variableName ?:
      getDataInputTableMetadata(jupyterCell)?.variableName
    }
    JupyterCellType.CODE -> {
      val interval = editor.getCellByOrdinal(ordinal)
      // Only the start of the cell's last line is inspected, so a trailing line such as df is what
      // counts.
      val lastPsiElement = getLastPsiElement(editor, interval.lines.last())
      if (lastPsiElement is PyReferenceExpression && isPandasDataFrameType(lastPsiElement, project)) {
        return lastPsiElement.name ?: null
      } else {
        null
      }
    }
    else -> null
  }
}

private fun isPandasDataFrameType(expression: PyReferenceExpression, project: Project): Boolean {
  val context = TypeEvalContext.deepCodeInsight(project)
  val exprType = context.getType(expression)
  return isPandasDataFrameType(exprType)
}

private fun isPandasDataFrameType(type: PyType?): Boolean {
  return when (type) {
    is PyClassType -> {
      // Compares the exact qualified name, so DataFrame subclasses, unions and unknown types all
      // give false.
      type.pyClass.qualifiedName == PANDAS_DATA_FRAME_CLASS_FQN
    }
    else -> false
  }
}

fun getLastPsiElement(editor: Editor?, lastLine: Int?): PsiElement? {
  if (editor == null) return null
  val project: Project = editor.project ?: return null
  val notebook = editor.getNotebookFileOrNull() ?: return null
  val file: VirtualFile = notebook.file ?: return null
  if (lastLine == null) return null
  // Offset of the first character of the line. The PSI lookup starts here and walks backwards if
  // it lands on blanks or a comment.
  val offset = editor.document.getLineStartOffset(lastLine)
  return getLastPsiElementImpl(project, file, offset)
}

@RequiresReadLock
@RequiresBackgroundThread
private fun getLastPsiElementImpl(project: Project, virtualFile: VirtualFile, offset: Int): PsiElement? {
  val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
  if (psiFile == null) return null
  var psiElementInCell = psiFile.findElementAt(offset)
  if (psiElementInCell == null) {
    // findElementAt returns null at the very end of the file, so the last character is tried
    // instead.
    psiElementInCell = if (psiFile.endOffset == offset)
      psiFile.findElementAt(offset - 1)
    else null
    if (psiElementInCell == null) return null
  }
  var lastPsiElement = psiElementInCell

  if (!isSpaceOrComment(lastPsiElement)) {
    // A code token is lifted to its enclosing expression statement. A line with none, such as an
    // assignment, returns null.
    lastPsiElement = PsiTreeUtil.getParentOfType(lastPsiElement, PyExpressionStatement::class.java)
    if (lastPsiElement == null) return null
  }

  // A blank or comment-only line is skipped backwards through previous siblings until code
  // appears. Running out of siblings gives null.
  while (isSpaceOrComment(lastPsiElement)) {
    lastPsiElement = lastPsiElement.prevSibling
    if (lastPsiElement == null) return null
  }

  // Only an expression statement qualifies. Its first child is the expression itself, e.g. the
  // reference df for a line reading df.
  if (lastPsiElement.elementType == PyElementTypes.EXPRESSION_STATEMENT) {
    lastPsiElement = lastPsiElement.firstChild
  }
  else {
    return null
  }
  return lastPsiElement

}

private fun isSpaceOrComment(element: PsiElement): Boolean {
  return element is PsiWhiteSpace || element is PsiComment
}
