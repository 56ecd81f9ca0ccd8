/*
 * Adds a condition to a Jupyter action updater that enables and shows an SQL cell action only when
 * SQL cells are enabled in settings and the current notebook's language is Python or a kind of it.
 */
package com.intellij.dataspell.jupyter.customCells.sql.frontend.ui.actions

import com.intellij.dataspell.jupyter.customCells.sql.common.JupyterSqlCellsSettings
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.getNotebook
import com.jetbrains.python.PythonLanguage

fun JupyterActonUpdater.sqlCellChecker(): JupyterActonUpdater {
  return derive {
    addEnabledAndVisibleProvider { _, e ->
      if (JupyterSqlCellsSettings.isEnabled) {
        val language = e.dataContext.getNotebook()?.language
        // A missing notebook or language makes the action disabled and hidden.
        language != null && language.isKindOf(PythonLanguage.getInstance())
      }
      else false
    }
  }
}
