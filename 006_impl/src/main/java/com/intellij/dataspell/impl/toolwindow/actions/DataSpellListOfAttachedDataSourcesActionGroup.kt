package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.ManageTablesDialog

/**
 * Builds a dynamic submenu with one entry per data source known to the project's database facade.
 * Each entry is labelled with the source's name and icon, and opens the manage-tables dialog for
 * that one source. Without an event or project the submenu is empty.
 */
class DataSpellListOfAttachedDataSourcesActionGroup() : DefaultActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        val project = e?.project ?: return emptyArray()
        val dataSources = DbPsiFacade.getInstance(project).dataSources

        return dataSources.toActionArray()
    }

    private fun Collection<DbDataSource>.toActionArray(): Array<AnAction> {
        // Escaping keeps mnemonic characters in source names from being read as shortcuts; the
        // trailing ellipsis marks an entry that opens a dialog.
        return map { ds ->
            object : DumbAwareAction(
                StringUtil.escapeMnemonics(ds.name) + "…",
                null,
                ds.icon
            ) {
                override fun actionPerformed(e: AnActionEvent) {
                    val project = e.project ?: return
                    ManageTablesDialog.show(project, listOf(ds))
                }
            }
        }.toTypedArray()
    }
}
