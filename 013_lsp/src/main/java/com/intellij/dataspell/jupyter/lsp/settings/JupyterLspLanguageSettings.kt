/*
 * Persists a language's service mode and chosen server id in its state object, and maps that id to
 * a server through the subclass's jupyterLspById. Both stored values are read and written through
 * PostChangeRestartDelegate.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

abstract class JupyterLspLanguageSettings<S : JupyterLspLanguageState>(
    project: Project,
    initialState: S
) : SimplePersistentStateComponent<S>(initialState) {
    val settings = getJupyterLspSettings(project)

    var serviceMode by PostChangeRestartDelegate(
        project,
        { state.innerServiceMode },
        { state.innerServiceMode = it }
    )

    var languageServerId by PostChangeRestartDelegate(
        project,
        { state.innerLanguageServerId },
        { state.innerLanguageServerId = it }
    )

    abstract val configurable: Class<out Configurable>

    val isEnabled: Boolean
        get() = serviceMode == JupyterLspMode.ENABLED

    var languageServer: JupyterLsp?
        get() = languageServerId?.let { jupyterLspById(it) }
        set(value) {
            // Writes only when the id differs, so the delegate setter is not called for an
            // unchanged choice; a null server clears the stored id.
            if (languageServerId != value?.serverId) {
                languageServerId = value?.serverId
            }
        }

    abstract fun jupyterLspById(id: String): JupyterLsp?
}
