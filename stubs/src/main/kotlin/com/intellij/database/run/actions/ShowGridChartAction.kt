// Stand-in for the host IDE's API of package com.intellij.database.run.actions, written from this project's calls.
package com.intellij.database.run.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** The grid's own chart action (id Console.TableResult.ShowChart), shown on a grid; the stand-in prints what it would chart. */
class ShowGridChartAction : AnAction("Show Chart") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getData(DatabaseDataKeys.DATA_GRID_KEY) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val model = e.getData(DatabaseDataKeys.DATA_GRID_KEY)?.getDataModel(DataAccessType.DATA_WITH_MUTATIONS) ?: return
    println("grid chart of ${model.rowCount} rows: ${model.columns.joinToString { it.name }}")
  }

  companion object {
    const val ID = "Console.TableResult.ShowChart"
  }
}
