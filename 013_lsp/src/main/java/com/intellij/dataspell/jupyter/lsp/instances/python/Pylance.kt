/*
 * Server entry launched from the "pylance" command, with no settings of its own to show. It keeps
 * the default diagnostic filtering and returns null for every configuration item. Its status is
 * computed without looking for the command.
 */
package com.intellij.dataspell.jupyter.lsp.instances.python

import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspBundle
import com.intellij.dataspell.jupyter.lsp.settings.LanguageServerStatus
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

class Pylance : JupyterLspPython() {
    override val serverId: String = "pylance"
    override val presentableName = "pylance"
    override val repository: String = "https://github.com/microsoft/pylance-release"
    override val shadow: Boolean = false

    override fun status(project: Project): LanguageServerStatus {
        // Returns the not-in-PATH status every time, whatever the project is and whether or not
        // the command exists.
        return LanguageServerStatus.notAvailableInPath("pylance")
    }

    override fun createCommandLine(project: Project): GeneralCommandLine {
        return GeneralCommandLine("pylance")
    }

    override fun Panel.serverSettings(project: Project) {
        row {
            comment(JupyterLspBundle.message("jupyter-lsp.configurable.no-settings", "pylance"))
        }
    }
}
