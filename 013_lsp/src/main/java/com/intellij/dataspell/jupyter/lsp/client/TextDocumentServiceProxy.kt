package com.intellij.dataspell.jupyter.lsp.client

import com.google.common.annotations.Beta
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensRangeParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.adapters.CodeActionResponseAdapter
import org.eclipse.lsp4j.adapters.DocumentSymbolResponseAdapter
import org.eclipse.lsp4j.adapters.LocationLinkListAdapter
import org.eclipse.lsp4j.adapters.PrepareRenameResponseAdapter
import org.eclipse.lsp4j.adapters.SemanticTokensFullDeltaResponseAdapter
import org.eclipse.lsp4j.jsonrpc.json.ResponseJsonAdapter
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * Wraps a TextDocumentService and forwards every call to it. Only completion, hover, definition,
 * references and the open/change/close notifications touch the URIs or the LSP file system; every other
 * request is passed through with its params and result unchanged. Any request added to the mapped
 * set has to rewrite its request URI the same way, or the delegate receives a URI in the other
 * form.
 */
class TextDocumentServiceProxy(
    private val delegate: TextDocumentService,
    private val vfs: LspFileSystem,
    private val descriptor: JupyterLspServerDescriptor
) : TextDocumentService {

    /**
     * The Completion request
     */
    @JsonRequest
    override fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem?>?, CompletionList?>?> {
        // The URI is rewritten in place on the caller's params object before delegating, so the
        // caller sees the mapped URI afterwards as well.
        params.textDocument.uri = vfs.mapUri(params.textDocument.uri)
        return delegate.completion(params)
    }

    /**
     * The Completion Item Resolve request
     */
    @JsonRequest(value = "completionItem/resolve", useSegment = false)
    override fun resolveCompletionItem(unresolved: CompletionItem): CompletableFuture<CompletionItem> {
        // The unresolved item carries no document URI, so nothing is mapped here.
        return delegate.resolveCompletionItem(unresolved)
    }

    /**
     * The Hover request
     */
    @JsonRequest
    override fun hover(params: HoverParams): CompletableFuture<Hover> {
        // Mapped for the same reason as completion: the delegate has to get the URI in the form
        // vfs.mapUri produces.
        params.textDocument.uri = vfs.mapUri(params.textDocument.uri)
        return delegate.hover(params)
    }

    /**
     * The Signature Help request
     */
    @JsonRequest
    override fun signatureHelp(params: SignatureHelpParams): CompletableFuture<SignatureHelp?> {
        // Passed through with the URI as received, unlike completion and hover.
        return delegate.signatureHelp(params)
    }

    /**
     * The Goto Declaration request
     */
    @JsonRequest
    @ResponseJsonAdapter(LocationLinkListAdapter::class)
    override fun declaration(params: DeclarationParams): CompletableFuture<Either<List<out Location>?, List<out LocationLink>?>?> {
        return delegate.declaration(params)
    }

    /**
     * The Goto Definition request. Both the request URI and the URIs of the returned
     * locations are mapped through the LSP file system.
     */
    @JsonRequest
    @ResponseJsonAdapter(LocationLinkListAdapter::class)
    override fun definition(params: DefinitionParams): CompletableFuture<Either<List<out Location>?, List<out LocationLink>?>?> {
        // Rewrites the request URI in place, as completion and hover do, before the delegate sees
        // it.
        params.textDocument.apply { uri = vfs.mapUri(uri) }
        // Results are mapped back through vfs.mapUri as well; a location outside the opened
        // notebooks (a library module, another file) keeps its own URI.
        return delegate.definition(params).thenApply { either ->
            when {
                // Only one side of an Either is set, so at most one branch runs. A null result
                // (no definition found) is passed on as it is.
                either == null -> {}
                either.isRight -> {
                    // Each LocationLink is changed in place. Only targetUri is rewritten;
                    // originSelectionRange and the target ranges keep the positions the delegate
                    // returned.
                    either.right
                        .forEach {
                            it.targetUri = vfs.mapUri(it.targetUri) ?: it.targetUri
                        }
                }
                either.isLeft -> {
                    // Each Location is changed in place, so the same list instance is returned
                    // with rewritten URIs.
                    either.left
                        .forEach {
                            it.uri = vfs.mapUri(it.uri) ?: it.uri
                        }
                }
            }
            // The same Either instance is returned after its contents were rewritten.
            either
        }
    }

    /**
     * The Goto Type Definition request
     */
    @JsonRequest
    @ResponseJsonAdapter(LocationLinkListAdapter::class)
    override fun typeDefinition(params: TypeDefinitionParams): CompletableFuture<Either<List<out Location>?, List<out LocationLink>?>?> {
        return delegate.typeDefinition(params)
    }

    /**
     * The Goto Implementation request
     */
    @JsonRequest
    @ResponseJsonAdapter(LocationLinkListAdapter::class)
    override fun implementation(params: ImplementationParams): CompletableFuture<Either<List<out Location>?, List<out LocationLink>?>?> {
        return delegate.implementation(params)
    }

    /**
     * The Find References request
     */
    @JsonRequest
    override fun references(params: ReferenceParams): CompletableFuture<List<out Location?>?> {
        // Mapped both ways, as definition is.
        params.textDocument.apply { uri = vfs.mapUri(uri) }
        return delegate.references(params).thenApply { locations ->
            locations?.onEach { it?.apply { uri = vfs.mapUri(uri) ?: uri } }
        }
    }

    /**
     * The Document Highlights request
     */
    @JsonRequest
    override fun documentHighlight(params: DocumentHighlightParams): CompletableFuture<List<out DocumentHighlight?>?> {
        return delegate.documentHighlight(params)
    }

    /**
     * The Document Symbols request
     */
    @JsonRequest
    @ResponseJsonAdapter(DocumentSymbolResponseAdapter::class)
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>?>?> {
        return delegate.documentSymbol(params)
    }

    /**
     * The Code Action request
     */
    @JsonRequest
    @ResponseJsonAdapter(CodeActionResponseAdapter::class)
    override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command?, CodeAction?>?>?> {
        return delegate.codeAction(params)
    }

    /**
     * The Code Action Resolve Request
     */
    @JsonRequest(value = "codeAction/resolve", useSegment = false)
    override fun resolveCodeAction(unresolved: CodeAction): CompletableFuture<CodeAction?> {
        return delegate.resolveCodeAction(unresolved)
    }

    /**
     * The Code Lens request
     */
    @JsonRequest
    override fun codeLens(params: CodeLensParams): CompletableFuture<List<out CodeLens?>?> {
        return delegate.codeLens(params)
    }

    /**
     * The Code Lens Resolve Request
     */
    @JsonRequest(value = "codeLens/resolve", useSegment = false)
    override fun resolveCodeLens(unresolved: CodeLens): CompletableFuture<CodeLens?> {
        return delegate.resolveCodeLens(unresolved)
    }

    /**
     * The Document Formatting request
     */
    @JsonRequest
    override fun formatting(params: DocumentFormattingParams?): CompletableFuture<List<TextEdit?>?>? {
        return delegate.formatting(params)
    }

    /**
     * The Document Range Formatting request
     */
    @JsonRequest
    override fun rangeFormatting(params: DocumentRangeFormattingParams?): CompletableFuture<List<TextEdit?>?>? {
        return delegate.rangeFormatting(params)
    }

    /**
     * The Document on Type Format request
     */
    @JsonRequest
    override fun onTypeFormatting(params: DocumentOnTypeFormattingParams?): CompletableFuture<List<TextEdit?>?>? {
        return delegate.onTypeFormatting(params)
    }

    /**
     * The Rename request
     */
    @JsonRequest
    override fun rename(params: RenameParams?): CompletableFuture<WorkspaceEdit?>? {
        return delegate.rename(params)
    }

    /**
     * The Document Open notification
     */
    @JsonNotification
    override fun didOpen(params: DidOpenTextDocumentParams?) {
        // Null params are dropped silently, so neither the descriptor, the file system nor the
        // delegate hear about this open.
        if (params == null) return
        // The descriptor is told first, then queried for the file, so onFileOpened runs before
        // findFileByUri on the same raw URI.
        descriptor.onFileOpened(params.textDocument.uri)
        val file = descriptor.findFileByUri(params.textDocument.uri)
        // The file system records the open before the delegate is notified, so any mapping it sets
        // up for this document is already in place when the delegate handles the notification.
        vfs.handleDidOpen(file, params)
        // handleDidOpen has already put the shadow URI and text into the params passed on.
        delegate.didOpen(params)
    }

    /**
     * The Document Change notification
     */
    @JsonNotification
    override fun didChange(params: DidChangeTextDocumentParams?) {
        if (params == null) return
        // The file system sees each change before the delegate, keeping its view in the same order
        // as the delegate's.
        vfs.handleDidChange(params)
        delegate.didChange(params)
    }

    /**
     * The Document Close notification
     */
    @JsonNotification
    override fun didClose(params: DidCloseTextDocumentParams?) {
        // Null params are ignored, matching didOpen and didChange.
        if (params == null) return
        // The descriptor is told before the file system drops its state, the reverse of the
        // didOpen order for the file system and delegate.
        descriptor.onFileClosed(params.textDocument.uri)
        vfs.handleDidClose(params)
        delegate.didClose(params)
    }

    /**
     * The Document Save notification
     */
    @JsonNotification
    override fun didSave(params: DidSaveTextDocumentParams) {
        // Save notifications only forward; the file system is not updated on save.
        delegate.didSave(params)
    }

    /**
     * The Document BeforeSave notification
     */
    @JsonNotification
    override fun willSave(params: WillSaveTextDocumentParams) {
        delegate.willSave(params)
    }

    /**
     * The Document BeforeSaveWaitUntil request
     */
    @JsonRequest
    override fun willSaveWaitUntil(params: WillSaveTextDocumentParams): CompletableFuture<List<TextEdit?>?> {
        return delegate.willSaveWaitUntil(params)
    }

    /**
     * The Document Links request
     */
    @JsonRequest
    override fun documentLink(params: DocumentLinkParams): CompletableFuture<List<DocumentLink?>?> {
        return delegate.documentLink(params)
    }

    /**
     * The Document Link Resolve request
     */
    @JsonRequest(value = "documentLink/resolve", useSegment = false)
    override fun documentLinkResolve(params: DocumentLink): CompletableFuture<DocumentLink> {
        return delegate.documentLinkResolve(params)
    }

    /**
     * The Document color request
     */
    @JsonRequest
    override fun documentColor(params: DocumentColorParams): CompletableFuture<List<ColorInformation>> {
        return delegate.documentColor(params)
    }

    /**
     * The Color presentation request
     */
    @JsonRequest
    override fun colorPresentation(params: ColorPresentationParams): CompletableFuture<List<ColorPresentation>> {
        return delegate.colorPresentation(params)
    }

    /**
     * The Folding Ranged request
     */
    @JsonRequest
    override fun foldingRange(params: FoldingRangeRequestParams): CompletableFuture<List<FoldingRange>> {
        return delegate.foldingRange(params)
    }

    /**
     * Allows null params and a null future, passing both straight to the delegate.
     */
    @JsonRequest
    @ResponseJsonAdapter(PrepareRenameResponseAdapter::class)
    override fun prepareRename(params: PrepareRenameParams?): CompletableFuture<Either3<Range?, PrepareRenameResult?, PrepareRenameDefaultBehavior?>?>? {
        return delegate.prepareRename(params)
    }

    /**
     * The Prepare Call Hierarchy
     * request.
     */
    @Beta
    @JsonRequest
    override fun prepareCallHierarchy(params: CallHierarchyPrepareParams): CompletableFuture<List<CallHierarchyItem>> {
        return delegate.prepareCallHierarchy(params)
    }

    /**
     * The Incoming Calls
     * request.
     */
    @Beta
    @JsonRequest(value = "callHierarchy/incomingCalls", useSegment = false)
    override fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): CompletableFuture<List<CallHierarchyIncomingCall>> {
        return delegate.callHierarchyIncomingCalls(params)
    }

    /**
     * The Outgoing Calls
     * request.
     */
    @Beta
    @JsonRequest(value = "callHierarchy/outgoingCalls", useSegment = false)
    override fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): CompletableFuture<List<CallHierarchyOutgoingCall>> {
        return delegate.callHierarchyOutgoingCalls(params)
    }

    /**
     * The Selection Range
     * request.
     */
    @JsonRequest
    override fun selectionRange(params: SelectionRangeParams): CompletableFuture<List<SelectionRange>> {
        return delegate.selectionRange(params)
    }

    /**
     * The Semantic Tokens Full
     * request.
     */
    @JsonRequest(value = "textDocument/semanticTokens/full", useSegment = false)
    override fun semanticTokensFull(params: SemanticTokensParams): CompletableFuture<SemanticTokens> {
        return delegate.semanticTokensFull(params)
    }

    /**
     * The Semantic Tokens Full Delta
     * request.
     */
    @JsonRequest(value = "textDocument/semanticTokens/full/delta", useSegment = false)
    @ResponseJsonAdapter(SemanticTokensFullDeltaResponseAdapter::class)
    override fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>> {
        return delegate.semanticTokensFullDelta(params)
    }

    /**
     * The Semantic Tokens Range
     * request.
     */
    @JsonRequest(value = "textDocument/semanticTokens/range", useSegment = false)
    override fun semanticTokensRange(params: SemanticTokensRangeParams): CompletableFuture<SemanticTokens> {
        return delegate.semanticTokensRange(params)
    }
}
