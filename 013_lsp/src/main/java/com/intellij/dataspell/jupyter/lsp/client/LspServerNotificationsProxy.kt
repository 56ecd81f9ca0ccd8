/*
 * Sits between the language server and the platform's notification handler, passing every call
 * through unchanged except diagnostics. For diagnostics, the file mirrored in the LspFileSystem is
 * looked up so the Jupyter instance can filter the params. The shadow URI is then mapped back to
 * the original document URI before forwarding, and diagnostics whose URI has no mapping are
 * dropped.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.platform.lsp.api.LspServerNotificationsHandler

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

internal class LspServerNotificationsProxy(
    private val instance: JupyterLsp,
    private val delegate: LspServerNotificationsHandler,
    private val vfs: LspFileSystem
) : LspServerNotificationsHandler {
    override fun publishDiagnostics(params: PublishDiagnosticsParams) {
        // fileByUri accepts the shadow URI the server reports, resolving it through the two-way
        // map to the stored file.
        val file = vfs.fileByUri(params.uri)
        if (file != null) {
            // filterDiagnostics receives params that still carry the shadow URI, before the remap
            // below.
            instance.filterDiagnostics(file, params)
        }
        // Without a mapping, for example after the document was closed and removed, nothing
        // reaches the delegate.
        val mapped = vfs.mapUri(params.uri) ?: return
        params.uri = mapped
        delegate.publishDiagnostics(params)
    }


    /**
     * Workspace edits are forwarded as sent, without translating shadow URIs back.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
        return delegate.applyEdit(params)
    }

    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> {
        return delegate.registerCapability(params)
    }

    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> {
        return delegate.unregisterCapability(params)
    }

    override fun telemetryEvent(`object`: Any) {
        delegate.telemetryEvent(`object`)
    }

    /**
     * Messages and logs are shown by the platform handler unchanged.
     */
    override fun showMessage(params: MessageParams) {
        delegate.showMessage(params)
    }

    override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem> {
        return delegate.showMessageRequest(params)
    }

    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult> {
        return delegate.showDocument(params)
    }

    override fun logMessage(params: MessageParams) {
        delegate.logMessage(params)
    }

    /**
     * Workspace folders and configuration come from the delegate as is.
     */
    override fun workspaceFolders(): CompletableFuture<MutableList<WorkspaceFolder>> {
        return delegate.workspaceFolders()
    }

    override fun configuration(params: ConfigurationParams): CompletableFuture<MutableList<Any?>> {
        return delegate.configuration(params)
    }

    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
        return delegate.createProgress(params)
    }

    override fun notifyProgress(params: ProgressParams) {
        delegate.notifyProgress(params)
    }

    override fun logTrace(params: LogTraceParams) {
        delegate.logTrace(params)
    }

    /**
     * Refresh requests return the delegate's futures directly, so their completion follows the
     * platform handler.
     */
    override fun refreshSemanticTokens(): CompletableFuture<Void> {
        return delegate.refreshSemanticTokens()
    }

    override fun refreshCodeLenses(): CompletableFuture<Void> {
        return delegate.refreshCodeLenses()
    }

    override fun refreshInlayHints(): CompletableFuture<Void> {
        return delegate.refreshInlayHints()
    }

    override fun refreshInlineValues(): CompletableFuture<Void> {
        return delegate.refreshInlineValues()
    }

    override fun refreshDiagnostics(): CompletableFuture<Void> {
        return delegate.refreshDiagnostics()
    }
}
