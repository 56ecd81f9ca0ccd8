// Stand-in for the host IDE's LSP support (package com.intellij.platform.lsp.impl), written from this project's calls:
// runs the server's command line over lsp4j, opens and edits files, asks for completion and keeps diagnostics.
package com.intellij.platform.lsp.impl

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.customization.LspCompletionSupport
import com.intellij.platform.lsp.impl.connector.Lsp4jServerWrapperCreator
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiTextElement
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** The text the host sends for a file: an editor's document, or the file on disk. */
object LspDocuments {
  val texts = ConcurrentHashMap<VirtualFile, () -> String>()
  fun text(file: VirtualFile): String = texts[file]?.invoke() ?: file.contentsToString()
}

class LspServerImpl(
  val project: Project,
  val providerClass: Class<out LspServerSupportProvider>,
  override val descriptor: LspServerDescriptor,
) : LspServer {
  private var process: Process? = null
  lateinit var server: LanguageServer
    private set
  @Volatile var isRunning = false
    private set
  private val versions = ConcurrentHashMap<VirtualFile, Int>()
  /** Diagnostics as the client handed them on, by URI, and how often each URI got them. */
  val diagnostics = ConcurrentHashMap<String, List<Diagnostic>>()
  private val published = ConcurrentHashMap<String, Int>()
  private val lock = Object()

  val openedFiles: Set<VirtualFile> get() = versions.keys

  fun start() {
    val commandLine = descriptor.createCommandLine()
    val process = commandLine.createProcess().also { this.process = it }
    // This stub reads the server's standard error only to throw it away, which keeps the pipe from
    // filling, while the host IDE logs that output.
    Thread { process.errorStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
    val client = descriptor.createLsp4jClient(Handler())
    val launcher = LSPLauncher.createClientLauncher(client, process.inputStream, process.outputStream)
    launcher.startListening()
    server = launcher.remoteProxy.let { if (descriptor is Lsp4jServerWrapperCreator) descriptor.wrapLsp4jServer(it) else it }
    val capabilities = ClientCapabilities().apply {
      textDocument = TextDocumentClientCapabilities().apply {
        synchronization = SynchronizationCapabilities(false, false, false)
        completion = CompletionCapabilities()
        publishDiagnostics = PublishDiagnosticsCapabilities()
      }
      workspace = WorkspaceClientCapabilities().apply { configuration = true; workspaceFolders = true }
    }
    val params = InitializeParams().apply {
      processId = ProcessHandle.current().pid().toInt()
      rootUri = descriptor.roots.firstOrNull()?.url
      workspaceFolders = descriptor.roots.map { WorkspaceFolder(it.url, it.name) }
      this.capabilities = capabilities
    }
    server.initialize(params).get(60, TimeUnit.SECONDS)
    server.initialized(InitializedParams())
    isRunning = true
    println("language server started: ${descriptor.presentableName} ($commandLine)")
    FileEditorManager.getInstance(project).openFiles.forEach { openIfSupported(it) }
  }

  fun openIfSupported(file: VirtualFile) {
    if (!isRunning || versions.containsKey(file) || !descriptor.isSupportedFile(file)) return
    versions[file] = 1
    // The language id is always "python" in this stub, whereas the host IDE gets it from the
    // descriptor's getLanguageId(file) for each file.
    server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(descriptor.getFileUri(file), "python", 1, LspDocuments.text(file))))
  }

  /** An edit of an open file's document: replaces the text between two (line, column) places. */
  fun documentChanged(file: VirtualFile, range: Range, text: String) {
    val version = versions.computeIfPresent(file) { _, v -> v + 1 } ?: return
    val change = TextDocumentContentChangeEvent(range, text)
    server.textDocumentService.didChange(
      DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(descriptor.getFileUri(file), version), mutableListOf(change)))
  }

  /** The server's items at a place of the file, matched against the prefix that the customization gives. */
  fun completion(file: VirtualFile, line: Int, column: Int): List<CompletionItem> {
    val params = CompletionParams(TextDocumentIdentifier(descriptor.getFileUri(file)), Position(line, column))
    val result = server.textDocumentService.completion(params).get(60, TimeUnit.SECONDS) ?: return emptyList()
    val items: List<CompletionItem> = (if (result.isLeft) result.left else result.right.items).filterNotNull()
    val lineText = LspDocuments.text(file).split("\n").getOrElse(line) { "" }
    val defaultPrefix = lineText.take(column).takeLastWhile { it.isLetterOrDigit() || it == '_' }
    val psiFile = PsiFile(project, file)
    val prefix = (descriptor.lspCustomization.completionCustomizer as? LspCompletionSupport)
      ?.getCompletionPrefix(CompletionParameters(PsiTextElement(psiFile), psiFile), defaultPrefix) ?: defaultPrefix
    return items.filter { (it.filterText ?: it.label).startsWith(prefix) }
  }

  fun publishedCount(uri: String): Int = published[uri] ?: 0

  /** Waits until the URI has had more than [count] diagnostics notifications, or the time is up. */
  fun waitForDiagnostics(uri: String, count: Int, timeoutMillis: Long = 60_000): Boolean {
    val end = System.currentTimeMillis() + timeoutMillis
    synchronized(lock) {
      while (publishedCount(uri) <= count) {
        val left = end - System.currentTimeMillis()
        if (left <= 0) return false
        lock.wait(left)
      }
    }
    return true
  }

  fun stop() {
    if (!isRunning) return
    isRunning = false
    runCatching { server.shutdown().get(10, TimeUnit.SECONDS); server.exit() }
    process?.let { if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly() }
    versions.clear()
    descriptor.lspServerListener?.serverStopped(true)
    println("language server stopped: ${descriptor.presentableName}")
  }

  private inner class Handler : LspServerNotificationsHandler {
    private val done: CompletableFuture<Void> get() = CompletableFuture.completedFuture(null)

    override fun publishDiagnostics(params: PublishDiagnosticsParams) {
      synchronized(lock) {
        diagnostics[params.uri] = params.diagnostics.toList()
        published.merge(params.uri, 1, Int::plus)
        lock.notifyAll()
      }
    }
    /**
     * This stub refuses every workspace edit the server asks for, while the host IDE applies such
     * edits to the project's files.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams) = CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
    override fun registerCapability(params: RegistrationParams) = done
    override fun unregisterCapability(params: UnregistrationParams) = done
    override fun telemetryEvent(`object`: Any) {}
    override fun showMessage(params: MessageParams) = println("language server: ${params.message}")
    /**
     * This stub picks the first offered action without asking anyone, or null when there are none,
     * whereas the host IDE shows the request to the user.
     */
    override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
      CompletableFuture.completedFuture(params.actions?.firstOrNull())
    override fun showDocument(params: ShowDocumentParams) = CompletableFuture.completedFuture(ShowDocumentResult(false))
    override fun logMessage(params: MessageParams) {}
    override fun workspaceFolders() = CompletableFuture.completedFuture(descriptor.roots.map { WorkspaceFolder(it.url, it.name) }.toMutableList())
    override fun configuration(params: ConfigurationParams) =
      CompletableFuture.completedFuture(params.items.map { descriptor.getWorkspaceConfiguration(it) }.toMutableList())
    override fun createProgress(params: WorkDoneProgressCreateParams) = done
    override fun notifyProgress(params: ProgressParams) {}
    override fun logTrace(params: LogTraceParams) {}
    override fun refreshSemanticTokens() = done
    override fun refreshCodeLenses() = done
    override fun refreshInlayHints() = done
    override fun refreshInlineValues() = done
    override fun refreshDiagnostics() = done
  }
}
