// Stand-in for the host IDE's API of package com.intellij.platform.lsp.api, written from this project's calls.
package com.intellij.platform.lsp.api

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient
import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

interface LspServerSupportProvider {
  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerStarter)

  fun createLspServerWidgetItem(lspServer: LspServer, currentFile: VirtualFile?): LspServerWidgetItem? = null

  interface LspServerStarter {
    fun ensureServerStarted(descriptor: LspServerDescriptor)
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LspServerSupportProvider>("com.intellij.platform.lsp.serverSupportProvider")
  }
}

interface LspServer {
  val descriptor: LspServerDescriptor
}

interface LspServerListener {
  fun serverStopped(shutdownNormally: Boolean) {}
}

/** What the host does with the server's calls to the client. */
interface LspServerNotificationsHandler {
  fun publishDiagnostics(params: PublishDiagnosticsParams)
  fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse>
  fun registerCapability(params: RegistrationParams): CompletableFuture<Void>
  fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void>
  fun telemetryEvent(`object`: Any)
  fun showMessage(params: MessageParams)
  fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem>
  fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult>
  fun logMessage(params: MessageParams)
  fun workspaceFolders(): CompletableFuture<MutableList<WorkspaceFolder>>
  fun configuration(params: ConfigurationParams): CompletableFuture<MutableList<Any?>>
  fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void>
  fun notifyProgress(params: ProgressParams)
  fun logTrace(params: LogTraceParams)
  fun refreshSemanticTokens(): CompletableFuture<Void>
  fun refreshCodeLenses(): CompletableFuture<Void>
  fun refreshInlayHints(): CompletableFuture<Void>
  fun refreshInlineValues(): CompletableFuture<Void>
  fun refreshDiagnostics(): CompletableFuture<Void>
}

/** The lsp4j client: hands every call from the server to the handler. */
open class Lsp4jClient(private val handler: LspServerNotificationsHandler) : LanguageClient {
  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = handler.publishDiagnostics(diagnostics)
  override fun applyEdit(params: ApplyWorkspaceEditParams) = handler.applyEdit(params)
  override fun registerCapability(params: RegistrationParams) = handler.registerCapability(params)
  override fun unregisterCapability(params: UnregistrationParams) = handler.unregisterCapability(params)
  override fun telemetryEvent(`object`: Any) = handler.telemetryEvent(`object`)
  override fun showMessage(messageParams: MessageParams) = handler.showMessage(messageParams)
  override fun showMessageRequest(requestParams: ShowMessageRequestParams) = handler.showMessageRequest(requestParams)
  override fun showDocument(params: ShowDocumentParams) = handler.showDocument(params)
  override fun logMessage(message: MessageParams) = handler.logMessage(message)
  override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> = handler.workspaceFolders().thenApply { it }
  override fun configuration(configurationParams: ConfigurationParams): CompletableFuture<List<Any>> =
    handler.configuration(configurationParams).thenApply { list -> list.map { it ?: Any() } }
  override fun createProgress(params: WorkDoneProgressCreateParams) = handler.createProgress(params)
  override fun notifyProgress(params: ProgressParams) = handler.notifyProgress(params)
  override fun logTrace(params: LogTraceParams) = handler.logTrace(params)
  override fun refreshSemanticTokens() = handler.refreshSemanticTokens()
  override fun refreshCodeLenses() = handler.refreshCodeLenses()
  override fun refreshInlayHints() = handler.refreshInlayHints()
  override fun refreshInlineValues() = handler.refreshInlineValues()
  override fun refreshDiagnostics() = handler.refreshDiagnostics()
}

abstract class LspServerDescriptor(val project: Project, val presentableName: String, vararg roots: VirtualFile) {
  open val roots: Array<VirtualFile> = arrayOf(*roots)
  open val lspServerListener: LspServerListener? = null
  open val lspCustomization: LspCustomization = LspCustomization()

  abstract fun isSupportedFile(file: VirtualFile): Boolean
  abstract fun createCommandLine(): GeneralCommandLine

  open fun findLocalFileByPath(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)
  open fun findFileByUri(fileUri: String): VirtualFile? =
    runCatching { Paths.get(URI(fileUri)).toString() }.getOrNull()?.let { findLocalFileByPath(it) }
  open fun getFileUri(file: VirtualFile): String = file.url
  open fun createLsp4jClient(handler: LspServerNotificationsHandler): Lsp4jClient = Lsp4jClient(handler)
  open fun getWorkspaceConfiguration(item: ConfigurationItem): Any? = null
}

/** One server for the whole project: its root is the project folder. */
abstract class ProjectWideLspServerDescriptor(project: Project, presentableName: String) :
  LspServerDescriptor(project, presentableName, project.baseDir)

/** Starts, finds and stops the servers of each provider for one project. */
@Service(Service.Level.PROJECT)
class LspServerManager(val project: Project) {
  val servers = CopyOnWriteArrayList<LspServerImpl>()

  fun getServersForProvider(providerClass: Class<out LspServerSupportProvider>): Collection<LspServer> =
    servers.filter { it.providerClass == providerClass && it.isRunning }

  /** Offers every open file to the provider again, which starts its server where needed. */
  fun startServersIfNeeded(providerClass: Class<out LspServerSupportProvider>) {
    val provider = LspServerSupportProvider.EP_NAME.getExtensionList().firstOrNull { it.javaClass == providerClass } ?: return
    for (file in FileEditorManager.getInstance(project).openFiles) provider.fileOpened(project, file, starter(providerClass))
  }

  fun stopAndRestartIfNeeded(providerClass: Class<out LspServerSupportProvider>) {
    servers.filter { it.providerClass == providerClass }.forEach { it.stop(); servers.remove(it) }
    startServersIfNeeded(providerClass)
  }

  /** The host's part of opening a file: each provider is told, and running servers open the file. */
  fun fileOpened(file: VirtualFile) {
    for (provider in LspServerSupportProvider.EP_NAME.getExtensionList()) provider.fileOpened(project, file, starter(provider.javaClass))
    servers.filter { it.isRunning }.forEach { it.openIfSupported(file) }
  }

  private fun starter(providerClass: Class<out LspServerSupportProvider>) = object : LspServerSupportProvider.LspServerStarter {
    override fun ensureServerStarted(descriptor: LspServerDescriptor) {
      synchronized(servers) {
        if (servers.any { it.providerClass == providerClass && it.descriptor.javaClass == descriptor.javaClass && it.isRunning }) return
        servers.add(LspServerImpl(project, providerClass, descriptor).also { it.start() })
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LspServerManager = project.service()
  }
}
