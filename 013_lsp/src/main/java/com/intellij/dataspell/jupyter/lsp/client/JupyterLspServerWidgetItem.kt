/*
 * Supplies the LSP status widget entry for one Jupyter LSP instance, shown with a JSON object icon
 * and labelled with the bundled configurable title plus the instance's presentable name.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem

class JupyterLspServerWidgetItem(
    private val instance: JupyterLsp,
    lspServer: LspServer,
    currentFile: VirtualFile?,
    settingsPageClass: Class<out Configurable>?
) :  LspServerWidgetItem(lspServer, currentFile, AllIcons.Json.Object, settingsPageClass) {
    /**
     * The result is the title, a space, then the name in parentheses.
     */
    override fun getWidgetActionText(): String {
        return JupyterLspBundle.message("jupyter-lsp.configurable.title") + " ("+instance.presentableName+")"
    }
}
