/*
 * Tells the Python inspection to skip unresolved-reference warnings in notebooks for names that
 * exist only at run time. A name is accepted if an earlier data-input cell declares it as its
 * variable, or else if the Jupyter environment holds a global variable of that name. Elements
 * outside a notebook-backed file, or without a name, are never skipped.
 */
package com.intellij.dataspell.jupyter.customCells.data.input.resolver

import com.intellij.database.dialects.base.startOffset
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiReference
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.inspections.PyInspectionExtension
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * This class aims to suppress "unresolved references" in Jupyter Notebooks that actually can be acceptable, but can not be resolved
 * statically by Python plugin.
 *
 * Example:
 * (atTheSameTime) - Cell 1 (JupyterRuntimeDataCell):
 * ```
 * df = pd.read_csv(x)
 * ```
 *
 * Cell 2 (NOT JupyterRuntimeDataCell):
 * ```
 * df['age']
 * ```
 */
internal class JupyterRuntimeDataCellUnresolvedReferenceSkipper : PyInspectionExtension() {
  override fun ignoreUnresolvedReference(node: PyElement, reference: PsiReference, context: TypeEvalContext): Boolean {
    val originFile = context.origin?.virtualFile ?: return false
    val notebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(originFile) ?: return false
    val name = node.name ?: return false

    if (isRelatedToPreviousDataCell(node, notebookVirtualFile)) {
      return true
    }

    // Falls back to the live environment variables, where a null list counts as no match.
    return JupyterEnvironmentStore.getInstance(node.project)
      .getGlobalPythonVariables(originFile, node.project)
      ?.any { it is XValueNodeImpl && it.name == name }
    ?: false
  }

  private fun isRelatedToPreviousDataCell(node: PyElement, notebookVirtualFile: BackedNotebookVirtualFile): Boolean {
    val document = PsiDocumentManager.getInstance(node.project).getDocument(node.containingFile) ?: return false
    // The element's line finds its cell, and only cells before it count, so a data cell below the
    // reference does not hide the warning.
    val lineNumber = document.getLineNumber(node.startOffset)

    try {
      val cellIndex = NotebookCellLines.get(document).intervalsIterator(lineNumber).next().ordinal
      // subList excludes the current cell: for the third cell, ordinal 2, only cells 0 and 1 are
      // checked.
      return notebookVirtualFile.notebook.computeCells()
        .subList(0, cellIndex)
        .any {
          // The variable name may come from either the table metadata or the plain data-input
          // metadata.
          it.cellTypeProvider.jupyterCellType == JupyterCellType.DATA_INPUT &&
          (it.getDataInputTableMetadata()?.variableName == node.name || it.getDataInputMetadata()?.variableName == node.name)
        }
    } catch (_: IllegalStateException) {
      // If the cell-line lookup throws IllegalStateException, the element is treated as not
      // related to a data cell.
      return false
    }
  }
}
