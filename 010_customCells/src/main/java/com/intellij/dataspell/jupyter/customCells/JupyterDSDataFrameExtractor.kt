/*
 * Finds a DataFrame variable name for a notebook cell. It first checks up to three preceding cells
 * for a trailing DataFrame reference, under a read action. If none is found, it falls back to the
 * first DataFrame among the frame variables that the Jupyter environment store holds for the
 * notebook file.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.jupyter.core.jupyter.helper.getJupyterCell
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import kotlin.math.max

/**
 * Number of cells checked beyond the one directly above, so at most three cells are inspected.
 */
private const val CELL_LOOKUP_OFFSET = 2

@RequiresBackgroundThread
suspend fun EditorImpl.findDataFrameInPreviousCells(currentInterval: NotebookCellLines.Interval): String? {
  val editor = this
  val project = editor.project ?: return null

  // The environment store is queried before the read action, so this lookup runs without the read
  // lock.
  val pythonVariablesNames =
    editor.getNotebookFileOrNull()
      ?.file
      ?.let { getDataFramesFromPythonEnv(project, it).firstOrNull() }

  return readAction {
    // Example: for current ordinal 5 the cells checked are 4, 3 and 2; for ordinal 0 the range
    // runs from -1 down to 0, which is empty, so only the fallback is used.
    val currentCellOrdinal = currentInterval.ordinal - 1
    val upperBound = max(0, currentCellOrdinal - CELL_LOOKUP_OFFSET)

    (currentCellOrdinal downTo upperBound)
      .firstNotNullOfOrNull {
        getDataFrameValue(project, editor, it)
      } ?: pythonVariablesNames
  }
}

fun getDataFramesFromPythonEnv(project: Project, virtualFile: VirtualFile): List<String> {
  // A store with no frame variables for this file yields an empty list, which makes the caller's
  // fallback null.
  val frameVariables = JupyterEnvironmentStore.getInstance(project).getFrameVariables(virtualFile) ?: return emptyList()

  val dataFrames = mutableListOf<String>()

  for (i in 0 until frameVariables.size()) {
    val value = frameVariables.getValue(i)
    if (value is DataFrameDebugValue) {
      dataFrames.add(value.name)
    }
  }

  return dataFrames
}

private fun getDataFrameValue(project: Project, editor: EditorImpl, ordinal: Int): String? {
  // Returns null when there is no cell at that ordinal.
  val cell = getJupyterCell(editor, ordinal) ?: return null
  return JupyterCellDataFrameProvider.getDataFrameVariableName(editor, ordinal, cell)
}
