/*
 * Holds entry points, each required to run on the event dispatch thread, that open the data source
 * manager and the table selection dialog. Adding sources first shows the manager dialog for the
 * given unsaved sources, then opens ManageTablesDialog for whatever sources it returned. Selecting
 * tables skips the manager and offers every data source the project already has.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.model.DasDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

object DataSpellDataToolWindowUtils {
  @RequiresEdt
  fun addDataSourceAndSelectTablesDialog(project: Project, driver: DatabaseDriver) {
    val localDataSource = driver.createDataSource(null)
    // The list of added sources returned here is discarded.
    addDataSourcesAndSelectTablesDialog(project, listOf(localDataSource))
  }

  @RequiresEdt
  fun addDataSourcesAndSelectTablesDialog(project: Project, localDataSources: List<DasDataSource>): List<DasDataSource> {
    ThreadingAssertions.assertEventDispatchThread()
    // The manager dialog is shown inside a write-intent read action, and its result is the list of
    // sources actually added.
    val addedDbDataSources: List<DbDataSource> = ApplicationManager.getApplication().runWriteIntentReadAction<List<DbDataSource>, Throwable> {
      DataSourceManagerDialog.showManagerDialog(DbPsiFacade.getInstance(project), localDataSources, null, null)
    }
    // An empty result skips the table dialog, and the empty list is returned.
    if (addedDbDataSources.isNotEmpty()) {
      ManageTablesDialog.show(project, addedDbDataSources)
    }
    return addedDbDataSources
  }

  @RequiresEdt
  fun selectTablesDialog(project: Project): List<TableDescriptor> {
    ThreadingAssertions.assertEventDispatchThread()
    val dataSources = DbPsiFacade.getInstance(project).dataSources
    val dbDataSources = dataSources
    return ManageTablesDialog.showAndGetTables(project, dbDataSources)
  }
}
