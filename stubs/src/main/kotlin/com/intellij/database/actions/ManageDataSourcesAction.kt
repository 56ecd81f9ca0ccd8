// Stand-in for the host IDE's API of package com.intellij.database.actions, written from this project's calls.
package com.intellij.database.actions

import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the data sources dialog: the stand-in shows the project's data sources (edited in .idea/dataSources.txt). */
class ManageDataSourcesAction : AnAction("Data Sources...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    println("dialog: Data Sources: " + DbPsiFacade.getInstance(project).dataSources.joinToString(", ") { it.name }.ifEmpty { "none" })
  }
}
