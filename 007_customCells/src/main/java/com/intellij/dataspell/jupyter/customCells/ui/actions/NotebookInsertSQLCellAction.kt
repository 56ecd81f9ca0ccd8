/*
 * Inserts a code cell whose comment marker is "sql". An updater extension shows and enables such
 * actions only when the SQL plugin setting is on and the notebook's language is Python or a kind
 * of it.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions

import com.intellij.dataspell.jupyter.customCells.sql.JupyterSqlPluginSettings
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.jupyter.core.jupyter.helper.getNotebook
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.jetbrains.python.PythonLanguage

class NotebookInsertSQLCellAction : NotebookInsertCellAction(
  cellType = CellType.CODE,
  commentChar = "sql"
) {
  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().sqlCellChecker()
}

fun JupyterActonUpdater.sqlCellChecker(): JupyterActonUpdater {
  return derive {
    addEnabledAndVisibleProvider { _, e ->
      if (JupyterSqlPluginSettings.isEnabled) {
        val language = getNotebook(e.dataContext)?.language
        language != null && language.isKindOf(PythonLanguage.getInstance())
      }
      else false
    }
  }
}
