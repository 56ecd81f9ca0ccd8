package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.toolwindow.DataSourceUi
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.ManageTablesDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction

/**
 * Opens the manage-tables dialog for the data source node selected in the tool window. The update
 * step runs on a background thread, sets the localized text, and shows the action only when a
 * DataSourceUi is selected. The perform step then resolves that node to a live data source by its
 * unique id.
 */
class DataSpellManageAttachedTablesAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val value = e.getData(PlatformDataKeys.SELECTED_ITEM)

        if (value is DataSourceUi) {
            // If no data source has this id anymore, the action does nothing instead of opening an
            // empty dialog.
            val dataSources = DbPsiFacade.getInstance(project).findDataSource(value.dataSourceUniqueId) ?: return
            ManageTablesDialog.show(project, listOf(dataSources))
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        e.presentation.run {
            text = DataSpellImplBundle.message("group.DataSpellManageAttachedTablesActionGroup.text")
        }
        val value = e.getData(PlatformDataKeys.SELECTED_ITEM)
        // Any other selection, including null or a table node, hides and disables the action.
        e.presentation.isEnabledAndVisible = value is DataSourceUi
    }
}
