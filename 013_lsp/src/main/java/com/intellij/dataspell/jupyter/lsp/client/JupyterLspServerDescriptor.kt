/*
 * Describes one project-wide language server for Jupyter notebooks whose behaviour comes from a
 * JupyterLsp instance: the instance decides which files are supported, builds the command line and
 * answers workspace configuration requests. On construction the descriptor builds an LspFileSystem
 * and a NotebookSubscriptions object. Both go to a listener that disposes them when the server
 * stops. The same file system is handed to the proxies that wrap the lsp4j client and server, so
 * messages in both directions pass through it. Kotlin runs property initializers in declaration
 * order, so vfs and subscriptions must stay above lspServerListener, which reads them.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspSettings
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.Lsp4jClient
import com.intellij.platform.lsp.api.LspServerListener
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import com.intellij.platform.lsp.api.ProjectWideLspServerDescriptor
import com.intellij.platform.lsp.api.customization.LspCodeActionsCustomizer
import com.intellij.platform.lsp.api.customization.LspCodeActionsDisabled
import com.intellij.platform.lsp.api.customization.LspCodeLensCustomizer
import com.intellij.platform.lsp.api.customization.LspCodeLensDisabled
import com.intellij.platform.lsp.api.customization.LspCommandsCustomizer
import com.intellij.platform.lsp.api.customization.LspCommandsDisabled
import com.intellij.platform.lsp.api.customization.LspCompletionCustomizer
import com.intellij.platform.lsp.api.customization.LspCompletionSupport
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDocumentColorCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentColorDisabled
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsDisabled
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolCustomizer
import com.intellij.platform.lsp.api.customization.LspDocumentSymbolDisabled
import com.intellij.platform.lsp.api.customization.LspFoldingRangeDisabled
import com.intellij.platform.lsp.api.customization.LspFormattingCustomizer
import com.intellij.platform.lsp.api.customization.LspFormattingDisabled
import com.intellij.platform.lsp.api.customization.LspInlayHintCustomizer
import com.intellij.platform.lsp.api.customization.LspInlayHintDisabled
import com.intellij.platform.lsp.api.customization.LspOptimizeImportsCustomizer
import com.intellij.platform.lsp.api.customization.LspOptimizeImportsDisabled
import com.intellij.platform.lsp.api.customization.LspSelectionRangeCustomizer
import com.intellij.platform.lsp.api.customization.LspSelectionRangeDisabled
import com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer
import com.intellij.platform.lsp.api.customization.LspSemanticTokensDisabled
import com.intellij.platform.lsp.api.customization.LspSignatureHelpCustomizer
import com.intellij.platform.lsp.api.customization.LspSignatureHelpDisabled
import com.intellij.platform.lsp.impl.connector.Lsp4jServerWrapperCreator
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Paths

class JupyterLspServerDescriptor(
  project: Project,
  val instance: JupyterLsp
) : ProjectWideLspServerDescriptor(project, "Jupyter LSP"), Lsp4jServerWrapperCreator {
  /**
   * Built during construction, which relies on the superclass constructor having already set
   * project and roots.
   */
  val vfs = initializeVfs()
  internal val subscriptions = NotebookSubscriptions(project, instance)


  override val lspServerListener: LspServerListener = JupyterLspServerListener(subscriptions, vfs)

  /**
   * Every LSP feature except completion, diagnostics, hover, definition and references is switched
   * off for this server.
   */
  override val lspCustomization: LspCustomization = object : LspCustomization() {
    override val semanticTokensCustomizer: LspSemanticTokensCustomizer
      get() = LspSemanticTokensDisabled
    override val codeActionsCustomizer: LspCodeActionsCustomizer
      get() = LspCodeActionsDisabled
    override val commandsCustomizer: LspCommandsCustomizer
      get() = LspCommandsDisabled
    override val formattingCustomizer: LspFormattingCustomizer
      get() = LspFormattingDisabled
    override val optimizeImportsCustomizer: LspOptimizeImportsCustomizer
      get() = LspOptimizeImportsDisabled
    override val documentColorCustomizer: LspDocumentColorCustomizer
      get() = LspDocumentColorDisabled
    override val foldingRangeCustomizer: LspFoldingRangeDisabled
      get() = LspFoldingRangeDisabled
    override val inlayHintCustomizer: LspInlayHintCustomizer
      get() = LspInlayHintDisabled

    override val documentHighlightsCustomizer: LspDocumentHighlightsCustomizer
      get() = LspDocumentHighlightsDisabled

    override val documentSymbolCustomizer: LspDocumentSymbolCustomizer
      get() = LspDocumentSymbolDisabled

    override val signatureHelpCustomizer: LspSignatureHelpCustomizer
      get() = LspSignatureHelpDisabled

    override val selectionRangeCustomizer: LspSelectionRangeCustomizer
      get() = LspSelectionRangeDisabled

    override val codeLensCustomizer: LspCodeLensCustomizer
      get() = LspCodeLensDisabled

    // Completion stays on but goes through LspCompletionSupport so that the prefix can be trimmed
    // for notebook cells.
    override val completionCustomizer: LspCompletionCustomizer = object : LspCompletionSupport() {
        override fun getCompletionPrefix(parameters: CompletionParameters, defaultPrefix: String): String {
          val project = parameters.position.project
          // The !! requires the completion file to have a virtual file; a file without one throws
          // NullPointerException here.
          val file = parameters.originalFile.virtualFile

          // Inside a notebook the prefix may start with a "#%%" cell marker; use only its last line
          if (JupyterLspSettings.isInJupyterNotebook(project, file!!) && defaultPrefix.startsWith("#%%")) {
            // For example, "#%%\nimport nu" yields "import nu"; a prefix with no newline, such as
            // "#%%", is returned unchanged because substringAfterLast falls back to the whole
            // string.
            return defaultPrefix.substringAfterLast("\n")
          }

          return super.getCompletionPrefix(parameters, defaultPrefix)
        }
      }
  }

  /**
   * Resolves the URI to a file and starts tracking it in the subscriptions; a URI that resolves to
   * no file is ignored.
   */
  fun onFileOpened(uri: String) {
    val file = findFileByUri(uri) ?: return
    subscriptions.addFile(file)
  }

  /**
   * Mirror of onFileOpened: stops tracking the resolved file, and ignores a URI that resolves to
   * no file.
   */
  fun onFileClosed(uri: String) {
    val file = findFileByUri(uri) ?: return
    subscriptions.removeFile(file)
  }

  /**
   * The shadow directory sits under the IDE system path at rplugin/cache/lsp/<project location
   * hash>, so each project gets its own cache. The project roots become the file system's roots as
   * NIO paths.
   */
  fun initializeVfs(): LspFileSystem {
    val systemPath = PathManager.getSystemPath()
    val shadowPath = Paths.get(systemPath, "rplugin", "cache", "lsp", project.locationHash)
    return LspFileSystem(
      project,
      instance.extension,
      roots.map { it.toNioPath() },
      shadowPath,
      instance.shadow)
  }

  override fun isSupportedFile(file: VirtualFile): Boolean {
    return instance.isSupported(file)
  }

  override fun createCommandLine(): GeneralCommandLine {
    return instance.createCommandLine(project)
  }

  /**
   * A path is resolved only when takeIfBacked accepts the file, and the result is the file it
   * backs. When takeIfBacked yields null, the path resolves to no file at all.
   */
  override fun findLocalFileByPath(path: String): VirtualFile? {
    val foundFile = super.findLocalFileByPath(path) ?: return null
    return BackedNotebookVirtualFile.takeIfBacked(foundFile)?.file
  }

  /**
   * Server-to-client notifications reach the platform handler only after passing through the
   * proxy, which shares the instance and vfs.
   */
  override fun createLsp4jClient(handler: LspServerNotificationsHandler): Lsp4jClient {
    return super.createLsp4jClient(LspServerNotificationsProxy(instance, handler, vfs))
  }

  /**
   * Client-to-server calls go through a proxy that holds the same vfs and this descriptor.
   */
  override fun wrapLsp4jServer(lsp4jServer: LanguageServer): LanguageServer {
    return Lsp4jServerProxy(lsp4jServer, vfs, this)
  }

  /**
   * Each configuration item the server asks for is answered by the instance for this project.
   */
  override fun getWorkspaceConfiguration(item: ConfigurationItem): Any? =
    instance.getWorkspaceConfiguration(project, item)
}
