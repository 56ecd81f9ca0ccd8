/*
 * Builds a data view file for a notebook variable. It parses the variable name as a Python
 * expression under a read action and takes that expression's PSI element type. It then creates a
 * DataViewVirtualFile from the editor, the cell's lines, a frame accessor for the notebook's
 * variables and an OutputPsiExpression.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.psi.util.elementType
import com.intellij.python.scientific.powerfuldataviewer.editor.DataViewVirtualFile
import com.intellij.scientific.tables.api.OutputPsiExpression
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyElementGenerator
import com.jetbrains.python.psi.PyExpression

internal fun createDataViewVirtualFile(project: Project, editor: Editor, cellInterval: NotebookCellLines.Interval, variableName: String): DataViewVirtualFile? {
  val frameAccessor = JupyterVarsFrameAccessor(project, getNotebookFile(editor))
  val expression = getPyExpression(variableName, project)
  // Returns null when the name does not parse to an expression or the parsed element has no
  // element type.
  return expression?.elementType?.let { elementType -> DataViewVirtualFile(editor, cellInterval.lines, variableName, frameAccessor, OutputPsiExpression(variableName, elementType)) }
}

internal fun getPyExpression(code: String, project: Project): PyElement? {
  // Creating PSI needs read access, so the generator runs inside ReadAction.compute, which returns
  // the block's value.
  return ReadAction.compute<PyExpression, _>(ThrowableComputable {
    val generator = PyElementGenerator.getInstance(project)
    // Parses with the default Python language level, not the level of the notebook's interpreter.
    return@ThrowableComputable generator.createExpressionFromText(LanguageLevel.getDefault(), code)
  })
}
