/*
 * Provides entry points that show the data source manager dialog for given data sources and, if it
 * reports any added, open ManageTablesDialog with them. Both functions require the event dispatch
 * thread, and the list function checks this at run time.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt

object DataSpellDataToolWindowUtils {
    @RequiresEdt
    fun addDataSourceAndSelectTablesDialog(project: Project, driver: DatabaseDriver) {
        // Wraps a single new data source from the driver in a list and reuses the list-based flow
        // below.
        val localDataSource = driver.createDataSource(null)
        addDataSourcesAndSelectTablesDialog(project, listOf(localDataSource))
    }

    @RequiresEdt
    fun addDataSourcesAndSelectTablesDialog(project: Project, localDataSources: List<LocalDataSource>) {
        ThreadingAssertions.assertEventDispatchThread()

        // The dialog runs inside a write-intent read action, and the data sources it returns are
        // the ones passed on.
        val addedDbDataSources = ApplicationManager.getApplication().runWriteIntentReadAction {
            DataSourceManagerDialog.showManagerDialog(DbPsiFacade.getInstance(project), localDataSources, null, null)
        }
        // When the dialog returns no data sources, the table selection dialog is not opened.
        if (addedDbDataSources.isEmpty()) return
        ManageTablesDialog.show(project, addedDbDataSources)
    }
}
