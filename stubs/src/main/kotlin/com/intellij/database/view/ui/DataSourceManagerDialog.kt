// Stand-in for the host IDE's API of package com.intellij.database.view.ui, written from this project's calls.
package com.intellij.database.view.ui

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.model.DasDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.standin.UserInput

object DataSourceManagerDialog {
  /**
   * The data source dialog: for each new data source it asks the name and the JDBC URL (`--input`); OK adds them to
   * the project. Returns the data sources added, none when cancelled.
   */
  @JvmStatic fun showManagerDialog(facade: DbPsiFacade, dataSources: List<DasDataSource>, selection: Any?, tab: Any?): List<DbDataSource> {
    val added = mutableListOf<LocalDataSource>()
    for (ds in dataSources.filterIsInstance<LocalDataSource>()) {
      val name = UserInput.ask("data source dialog: name (${ds.name})") ?: return emptyList()
      val url = UserInput.ask("data source dialog: URL (${ds.url}...)") ?: return emptyList()
      added.add(LocalDataSource(name.ifEmpty { ds.name }, url))
    }
    val manager = LocalDataSourceManager.getInstance(facade.project)
    added.forEach { manager.addDataSource(it) }
    return added.mapNotNull { facade.findDataSource(it.uniqueId) }
  }
}
