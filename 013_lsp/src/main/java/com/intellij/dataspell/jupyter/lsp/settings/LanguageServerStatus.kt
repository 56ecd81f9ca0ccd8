/*
 * Describes whether a language server is available, each case supplying an icon and display text
 * for the settings UI.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.icons.AllIcons
import javax.swing.Icon

sealed class LanguageServerStatus {
  abstract val icon: Icon
  abstract val text: String

  /**
   * NotInstalled is the only other case, so false always means NotInstalled.
   */
  fun isInstalled() = this is Installed

  object Installed : LanguageServerStatus() {
    override val icon: Icon
      get() = AllIcons.General.InspectionsOK
    override val text: String
      get() = JupyterLspBundle.message("jupyter-lsp.configurable.language.status.installed")
  }

  /**
   * A null errorMessage falls back to a generic "not installed" bundle message, as the text getter
   * shows.
   */
  data class NotInstalled(val errorMessage: String?) : LanguageServerStatus() {
    override val icon: Icon
      get() = AllIcons.General.Error
    override val text: String
      get() = errorMessage ?: JupyterLspBundle.message("jupyter-lsp.configurable.language.status.not-installed")
  }

  companion object {
    /**
     * Builds the NotInstalled case whose message names the command missing from the PATH.
     */
    fun notAvailableInPath(command: String): NotInstalled {
      return NotInstalled(JupyterLspBundle.message("jupyter-lsp.configurable.language.not-installed-in-path", command))
    }
  }
}
