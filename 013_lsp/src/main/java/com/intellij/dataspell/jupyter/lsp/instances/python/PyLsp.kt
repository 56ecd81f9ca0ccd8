/*
 * Server started from the "pylsp" command on the PATH, with no settings of its own to show. It
 * narrows the shared diagnostic filtering by dropping two string-coded diagnostics.
 */
package com.intellij.dataspell.jupyter.lsp.instances.python

import com.intellij.dataspell.jupyter.lsp.client.JupyterLspFile
import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspBundle
import com.intellij.dataspell.jupyter.lsp.settings.LanguageServerStatus
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import org.eclipse.lsp4j.Diagnostic

class PyLsp : JupyterLspPython() {
    override val serverId: String = "pylsp"
    override val presentableName: String = "pylsp"
    override val repository: String = "https://github.com/python-lsp/python-lsp-server"
    override val shadow: Boolean = false

    override fun status(project: Project): LanguageServerStatus {
        // The status depends only on whether the command is found. The project is not consulted.
        if (!JupyterLsp.isCommandAvailable("pylsp")) return LanguageServerStatus.notAvailableInPath("pylsp")
        return LanguageServerStatus.Installed
    }

    override fun createCommandLine(project: Project): GeneralCommandLine {
        return GeneralCommandLine("pylsp")
    }

    override fun preserveDiagnostic(file: JupyterLspFile, diagnostic: Diagnostic): Boolean {
        // Diagnostics with no code, or with a code on the right side of the Either, are always
        // kept.
        if (diagnostic.code != null && diagnostic.code.isLeft) {
            if (diagnostic.code.left == "W391") return false
            if (diagnostic.code.left == "E303" && !file.isLinePreserved(diagnostic.range.start.line - 2)) {
                return false
            }
        }
        return true
    }

    override fun Panel.serverSettings(project: Project) {
        row {
            comment(JupyterLspBundle.message("jupyter-lsp.configurable.no-settings", "pylsp"))
        }
    }
}
