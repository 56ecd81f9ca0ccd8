/*
 * Wraps an lsp4j LanguageServer so that text-document traffic goes through a proxy sharing the
 * LspFileSystem and descriptor. Lifecycle requests and the workspace service pass straight to the
 * wrapped server.
 */
package com.intellij.dataspell.jupyter.lsp.client

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

internal class Lsp4jServerProxy(
    private val delegate: LanguageServer,
    private val vfs: LspFileSystem,
    private val descriptor: JupyterLspServerDescriptor
) : LanguageServer {
    /**
     * Builds a new TextDocumentServiceProxy on every call, around the delegate's current text
     * document service.
     */
    override fun getTextDocumentService(): TextDocumentService {
        return TextDocumentServiceProxy(delegate.textDocumentService, vfs, descriptor)
    }

    @JsonRequest
    override fun initialize(params: InitializeParams?): CompletableFuture<InitializeResult> {
        return delegate.initialize(params)
    }

    @JsonRequest
    override fun shutdown(): CompletableFuture<Any?> {
        return delegate.shutdown()
    }

    @JsonNotification
    override fun initialized(params: InitializedParams) {
        delegate.initialized(params)
    }

    @JsonNotification
    override fun exit() {
        delegate.exit()
    }

    @JsonDelegate
    override fun getWorkspaceService(): WorkspaceService {
        return delegate.workspaceService
    }
}
