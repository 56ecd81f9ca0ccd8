/*
 * Provides a base for per-language providers that start the Jupyter language server only for
 * .ipynb files whose language settings are enabled and whose server supports the file. Subclasses
 * supply the language id, the settings, and how to install the server. isLspInstalled warns the
 * user at most once every five seconds while the server is missing. installLsp delegates to the
 * subclass only when auto-install is on. The companion looks providers up among registered
 * extensions by language id, reports whether one has running servers, and restarts every Jupyter
 * provider.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspBundle
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageSettings
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageState
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem

abstract class JupyterLspServerSupportProvider : LspServerSupportProviderWithInstaller() {

  abstract val languageId: String

  abstract fun languageSettings(project: Project): JupyterLspLanguageSettings<out JupyterLspLanguageState>?

  abstract val autoInstallJupyterLsp: Boolean

  abstract fun installJupyterLsp(project: Project): Boolean

  /**
   * Time of the last "not installed" warning, in epoch milliseconds. Because it starts at 0, the
   * first failed check always notifies.
   */
  var lastNotificationTime: Long = 0

  override fun isLspInstalled(project: Project): Boolean {
    // A missing settings object or language server counts as not installed, and no warning is
    // shown.
    val settings = languageSettings(project) ?: return false
    val instance = settings.languageServer ?: return false
    if (instance.status(project).isInstalled()) {
      return true
    }
    val currentTime = System.currentTimeMillis()
    // The check is strictly greater than 5000 ms: after a warning at 10000, a check at 14000 stays
    // silent, while one at 15001 warns again.
    if (currentTime - lastNotificationTime > 5000) {
      lastNotificationTime = currentTime
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Jupyter LSP")
        .createNotification(JupyterLspBundle.message("jupyter-lsp.configurable.language.not-installed-notification", instance.presentableName), NotificationType.WARNING)
        .setDisplayId("language.server.is.not.installed")
        .notify(project)
    }
    // Returns false whether or not a warning was shown this time.
    return false
  }

  override fun installLsp(project: Project): Boolean {
    // Short-circuits, so installJupyterLsp is never called when auto-install is off.
    return autoInstallJupyterLsp && installJupyterLsp(project)
  }

  override fun serverDescriptor(project: Project): LspServerDescriptor {
    // Both !! assume the settings and their language server exist; if either is null, this throws
    // NullPointerException.
    return JupyterLspServerDescriptor(project, languageSettings(project)!!.languageServer!!)
  }

  override fun isRunning(project: Project): Boolean {
    return Companion.isRunning(project, languageId)
  }

  override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerSupportProvider.LspServerStarter) {
    // The comparison ignores case, so "IPYNB" passes. A file with no extension gets null, which
    // compares false, so it is skipped.
    if (!file.extension.equals("ipynb", ignoreCase = true)) {
      return
    }
    val settings = languageSettings(project) ?: return
    if (!settings.isEnabled) {
      return
    }
    val instance = settings.languageServer ?: return
    if (!instance.isSupported(file)) {
      return
    }
    // Only after every check passes does the superclass get to start the server.
    super.fileOpened(project, file, serverStarter)
  }

  override fun createLspServerWidgetItem(lspServer: LspServer, currentFile: VirtualFile?): LspServerWidgetItem? {
    // Servers built from other descriptor types get no widget item.
    val descriptor = lspServer.descriptor as? JupyterLspServerDescriptor ?: return null
    val settings = languageSettings(descriptor.project) ?: return null
    return JupyterLspServerWidgetItem(descriptor.instance, lspServer, currentFile, settings.configurable)
  }

  companion object {
    fun findByLanguageId(languageId: String): JupyterLspServerSupportProvider? {
      // When several providers share a language id, the first in extension-list order wins.
      return LspServerSupportProvider.EP_NAME.getExtensionList().filterIsInstance<JupyterLspServerSupportProvider>().firstOrNull { it.languageId == languageId }
    }

    fun isRunning(project: Project, languageId: String): Boolean {
      val manager = LspServerManager.getInstance(project)
      // Returns false when no provider has this language id. Otherwise the language counts as
      // running if the manager has at least one server for that provider's class.
      return findByLanguageId(languageId)?.let { provider ->
        manager.getServersForProvider(provider::class.java).isNotEmpty()
      } ?: false
    }

    fun stopAllAndRestartIfNeeded(project: Project) {
      val manager = LspServerManager.getInstance(project)
      LspServerSupportProvider.EP_NAME.getExtensionList().forEach {
        // Non-Jupyter providers are skipped, and each Jupyter provider is stopped and restarted by
        // its class.
        if (it is JupyterLspServerSupportProvider) manager.stopAndRestartIfNeeded(it::class.java)
      }
    }
  }
}
