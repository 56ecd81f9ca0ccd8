/*
 * Delegates this toolbar action to the first registered OpenAiChatAction extension: update shows
 * it only when such an extension exists and borrows its icon, and actionPerformed hands the event,
 * its coroutine scope and the clicked Swing component to that extension's perform.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

class VisualizationCellAiAction : AnAction() {
    override fun update(e: AnActionEvent) {
        val action = OpenAiChatAction.EP.extensionList.firstOrNull()
        e.presentation.isEnabledAndVisible = action != null
        if (action == null) {
            return
        }
        e.presentation.icon = action.icon
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The action does nothing unless the input event carries a JComponent source.
        val component = e.inputEvent?.component as? JComponent ?: return
        val action = OpenAiChatAction.EP.extensionList.firstOrNull() ?: return
        action.perform(e, e.coroutineScope, component)
    }
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
