package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DataSourceManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware

/**
 * Shows the manage-tables group only when the project has at least one local data source.
 */
class DataSpellManageAttachedTablesActionGroup : DefaultActionGroup(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        // Without a project, the presentation keeps its previous state.
        val project = e.project ?: return
        val anyDataSources =
            DataSourceManager.byDataSource(project, LocalDataSource::class.java)?.dataSources?.isNotEmpty() == true

        e.presentation.isEnabledAndVisible = anyDataSources
    }
}
