/*
 * Configures Jupyter LSP support for Python under the language id "JupyterPython". It reads its
 * settings from the project's JupyterLspPythonSettings service, and both automatic installation
 * and on-demand installation of the server are turned off.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageSettings
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageState
import com.intellij.dataspell.jupyter.lsp.settings.python.JupyterLspPythonSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class JupyterLspPythonServerSupportProvider : JupyterLspServerSupportProvider() {
  override val autoInstallJupyterLsp: Boolean = false
  override val languageId: String = "JupyterPython"

  override fun languageSettings(project: Project): JupyterLspLanguageSettings<out JupyterLspLanguageState>? {
    return project.service<JupyterLspPythonSettings>()
  }

  /**
   * Always reports that no installation took place.
   */
  override fun installJupyterLsp(project: Project): Boolean {
    return false
  }
}
