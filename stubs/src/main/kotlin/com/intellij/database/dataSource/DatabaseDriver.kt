// Stand-in for the host IDE's API of package com.intellij.database.dataSource, written from this project's calls.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.basic.BasicElement
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import java.util.function.Function
import javax.swing.Icon

/** A JDBC driver: the kind of database and the URL a new data source of it starts with. */
class DatabaseDriver(val id: String, val name: String, val dbms: Dbms) {
  fun getIcon(flags: Int): Icon = dbms.icon

  /** A new, not yet saved data source of this driver. */
  fun createDataSource(name: String?): LocalDataSource = LocalDataSource(name ?: this.name, dbms.urlPrefix)

  override fun toString() = name
}

class DatabaseDriverManager {
  /** One driver per database kind the stand-in knows; only SQLite's is on the class path. */
  val drivers: List<DatabaseDriver> = Dbms.allValues.map { DatabaseDriver(it.name.lowercase(), it.displayName, it) }

  companion object {
    private val instance = DatabaseDriverManager()
    @JvmStatic fun getInstance() = instance
  }
}

/** Names drivers in lists; LocalDataSourceManager.getDisplayDriverNamer hands it out. */
fun displayDriverNamer(drivers: Collection<DatabaseDriver>): Function<DatabaseDriver, String> = Function { it.name }

object DataSourceUiUtil {
  /** The popup to show the namespaces the view hides; the stand-in's view hides none, so it lists the element. */
  @JvmStatic fun buildHiddenNamespacesPopup(project: Project, dataSource: LocalDataSource, target: BasicElement?): ListPopup =
    JBPopupFactory.getInstance().createActionGroupPopup("Hidden namespaces of ${dataSource.name}", object : ActionGroup() {
      override fun getChildren(e: AnActionEvent?): Array<AnAction> = emptyArray()
    }, DataContext.EMPTY_CONTEXT, null, false)
}
