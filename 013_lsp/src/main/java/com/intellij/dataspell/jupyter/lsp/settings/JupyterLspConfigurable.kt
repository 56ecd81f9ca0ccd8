/*
 * Registers the top-level Jupyter LSP settings page, which has a help topic and a localized title.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

class JupyterLspConfigurable(val project: Project) : UiDslUnnamedConfigurable.Simple(), Configurable {
    override fun getHelpTopic(): String = "settings.jupyter-lsp"

    override fun getDisplayName(): String = JupyterLspBundle.message("jupyter-lsp.configurable.title")

    /**
     * Left empty, so this page shows no controls of its own.
     */
    override fun Panel.createContent() {
    }
}
