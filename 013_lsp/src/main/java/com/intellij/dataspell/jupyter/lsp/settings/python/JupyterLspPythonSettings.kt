/*
 * A project-level service holding the Python language-server settings, persisted in the workspace
 * file. It links itself to JupyterLspPythonConfigurable and resolves server ids against
 * JupyterLspPython.all. The companion get is the lookup the configurable uses.
 */
package com.intellij.dataspell.jupyter.lsp.settings.python

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.dataspell.jupyter.lsp.instances.python.JupyterLspPython
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(name = "JupyterLspPythonSettings", storages = [Storage("\$WORKSPACE_FILE\$")])
class JupyterLspPythonSettings(project: Project) : JupyterLspLanguageSettings<JupyterLspPythonState>(project, JupyterLspPythonState()) {
  /**
   * The Python settings page class tied to these settings.
   */
  override val configurable: Class<out Configurable>
    get() = JupyterLspPythonConfigurable::class.java


  /**
   * Returns the first Python server whose serverId equals id, or null if none match.
   */
  override fun jupyterLspById(id: String): JupyterLsp? {
    return JupyterLspPython.all.firstOrNull { it.serverId == id }
  }

  companion object {
    /**
     * Fetches the single project-level instance through the service container.
     */
    fun get(project: Project): JupyterLspPythonSettings = project.service()
  }
}
