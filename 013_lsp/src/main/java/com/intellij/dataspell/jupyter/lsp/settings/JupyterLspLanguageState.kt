/*
 * Holds the persisted service mode, which is disabled by default, and the server id, which starts
 * from the subclass's initial server.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.openapi.components.BaseState

abstract class JupyterLspLanguageState(
    initialServerId: String,
    initialState: JupyterLspMode = JupyterLspMode.DISABLED
) : BaseState() {
    var innerServiceMode by enum(initialState)
    var innerLanguageServerId by string(initialServerId)
}
