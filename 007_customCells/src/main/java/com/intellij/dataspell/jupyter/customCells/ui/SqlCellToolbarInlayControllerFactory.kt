/*
 * Decides for each cell whether to attach a SQL toolbar controller, and returns null for cells
 * that do not qualify. A cell qualifies only when three checks pass in order: the SQL plugin
 * setting is on, its line interval has the SQL cell type, and its editor is an ordinary notebook
 * editor. The checks stop at the first one that fails.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.dataspell.jupyter.customCells.sql.JupyterSqlPluginSettings
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class SqlCellToolbarInlayControllerFactory : SelfManagedControllerFactory {
  override fun createController(editorCell: EditorCell): SelfManagedCellController? {
    if (!isApplicable(editorCell)) return null
    return SqlCellToolbarInlayController(editorCell)
  }

  private fun isApplicable(editorCell: EditorCell): Boolean {
    if (!JupyterSqlPluginSettings.isEnabled) {
      return false
    }

    val interval: NotebookCellLines.Interval = editorCell.interval
    if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) != JupyterCellType.SQL) return false

    return NotebookUtil.isOrdinaryNotebookEditor(editorCell.editor)
  }
}
