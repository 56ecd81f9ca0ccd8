/*
 * When the chart feature is on, replaces the registered action "Console.TableResult.ShowChart"
 * with an action that is always hidden and does nothing, once each time a project starts up.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class HideLegacyShowChartActionActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        if (isFeatureEnabled()) {
            ActionManager.getInstance().replaceAction("Console.TableResult.ShowChart", HiddenAction())
        }
    }

    /**
     * Hides itself on every update, so actionPerformed's empty body runs only if something invokes
     * it directly.
     */
    private class HiddenAction : DumbAwareAction() {

        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            e.presentation.isEnabledAndVisible = false
        }

        override fun actionPerformed(e: AnActionEvent) {
            // No OP
        }
    }
}
