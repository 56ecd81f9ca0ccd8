/*
 * Builds the menu of data source drivers, one action per driver, sorted by display name, with
 * recently used drivers moved to the top under a titled separator. Choosing an action first
 * records the driver in the recently used cache, then opens the dialog that adds a data source and
 * selects tables.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.DatabaseBundle
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.DataSpellDataToolWindowUtils
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.DumbAwareAction
import java.util.function.Function

internal class DataSpellAddDataSourceActionGroup : DefaultActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val manager: DatabaseDriverManager = DatabaseDriverManager.getInstance()
    val drivers: Collection<DatabaseDriver> = manager.drivers
    val displayDriverNamer: Function<DatabaseDriver, String> = LocalDataSourceManager.getDisplayDriverNamer(drivers)
    val comparator: Comparator<DatabaseDriver> = Comparator.comparing(displayDriverNamer)
    // lruIds is read fresh on each getChildren call, so a pick made now affects only later menus.
    val lruIds = DataSpellDataPanelService.getLruIds(e?.project)
    val lruActions = HashMap<AnAction, DatabaseDriver>()
    val resultingActions = ArrayList<AnAction>(drivers.size)
    for (driver in drivers.sortedWith(comparator)) {
      val name = driver.name
      val icon = driver.getIcon(0)

      val action = object : DumbAwareAction(name, null, icon) {
        override fun actionPerformed(e: AnActionEvent) {
          val project = e.project ?: return
          DataSpellDataPanelService.addToLruCache(project, driver)
          DataSpellDataToolWindowUtils.addDataSourceAndSelectTablesDialog(project, driver)
        }
      }
      // Recent drivers are held apart so they can go first, ordered by their position in lruIds
      // instead of by name.
      if (lruIds.contains(driver.id)) {
        lruActions[action] = driver
      }
      else {
        resultingActions.add(action)
      }
    }

    // Each insert at index 0 goes in front of the earlier ones, so the head reads header, recent
    // actions, plain separator, rest. Example: lruIds [b, a] gives recent header, b, a, separator,
    // then the others by name.
    if (lruActions.isNotEmpty()) {
      resultingActions.add(0, Separator.getInstance())
      val sorted = lruActions.entries
        .sortedBy { lruIds.indexOf(it.value.id) }
      resultingActions.addAll(0, sorted.map { it.key })
      resultingActions.add(0, Separator.create(DatabaseBundle.message("separator.data.sources.recent")))
    }
    return resultingActions.toArray(AnAction.EMPTY_ARRAY)
  }
}
