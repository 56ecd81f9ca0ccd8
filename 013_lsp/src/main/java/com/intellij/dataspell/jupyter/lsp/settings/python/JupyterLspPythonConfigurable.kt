/*
 * The settings page for Python notebook language servers. It passes the shared language
 * configurable its project, the name "Python", the settings lookup and the list of Python servers,
 * and only adds a title and a help topic.
 */
package com.intellij.dataspell.jupyter.lsp.settings.python

import com.intellij.dataspell.jupyter.lsp.instances.python.JupyterLspPython
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspBundle
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageConfigurable
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

class JupyterLspPythonConfigurable(override val project: Project) : JupyterLspLanguageConfigurable<JupyterLspPythonState>(
  project = project,
  languageName = "Python",
  getSettings = JupyterLspPythonSettings::get,
  allServers = JupyterLspPython.all,
) {
  /**
   * The title comes from the resource bundle and uses title capitalization.
   */
  @Nls(capitalization = Nls.Capitalization.Title)
  override fun getDisplayName(): String {
    return JupyterLspBundle.message("jupyter-lsp.configurable.python.title")
  }

  /**
   * The help topic id must match an entry the help system knows.
   */
  override fun getHelpTopic(): String {
    return "settings.jupyter-lsp.python"
  }
}
