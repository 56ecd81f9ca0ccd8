package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.dataspell.impl.toolwindow.ColumnUi
import com.intellij.dataspell.impl.toolwindow.TableUi
import com.intellij.dataspell.impl.toolwindow.UiElement
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction

/**
 * Opens the selected tool-window node. It is shown only for resolved tables and columns, but the
 * perform step hands any selected UiElement to its own navigate.
 */
class DataSpellOpenTableAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val item = e.getData(PlatformDataKeys.SELECTED_ITEM) ?: return
        // Selections that are not UiElement are ignored; the navigate result is discarded, so an
        // unresolved table does nothing.
        val table = item as? UiElement ?: return
        val project = e.project ?: return
        table.navigate(project)
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        val value = e.getData(PlatformDataKeys.SELECTED_ITEM)
        // Unresolved tables are excluded because they have no database element to open.
        e.presentation.isEnabledAndVisible = value is TableUi.Resolved || value is ColumnUi
    }
}
