/*
 * Mirrors opened notebook documents in memory and rewrites LSP open, change and close
 * notifications in place, so the server sees processed text under shadow URIs. Opening extracts
 * text from the live notebook or, failing that, from the sent JSON. It stores the text as a
 * JupyterLspFile and maps its URI to one under shadowPath with extension ext, writing the text
 * there when syncDisk is set.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.io.File
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams

class LspFileSystem(
        val project: Project,
        val ext: String,
        rootPaths: List<Path>,
        val shadowPath: Path,
        val syncDisk: Boolean
) {
    private val files: MutableMap<String, JupyterLspFile> = mutableMapOf()
    /**
     * Two-way map: each original URI points to its shadow URI and each shadow URI points back to
     * the original, so mapUri converts in both directions.
     */
    private val uris: MutableMap<String, String> = mutableMapOf()
    private val rootPaths: List<Path> = rootPaths.map { it.normalize().toAbsolutePath() }

    /**
     * Accepts either the original or the shadow URI; a shadow URI is first mapped back to its
     * original key.
     */
    fun fileByUri(uri: String): JupyterLspFile? {
        return files[uri] ?: uris[uri]?.let { files[it] }
    }

    fun handleDidOpen(file: VirtualFile?, request: DidOpenTextDocumentParams?) {
        if (request == null) return
        val notebook = file?.let { JupyterLsp.getNotebookFromVirtualFile(it) }
        val contents =
            if (notebook != null) extractTextFromNotebook(notebook)
            else extractTextFromNotebookJson(request.textDocument.text)
        val file = registerFile(request.textDocument.uri, contents)
        request.textDocument.text = file.processedText
        request.textDocument.uri = mapUri(request.textDocument.uri)
    }

    fun handleDidChange(request: DidChangeTextDocumentParams?) {
        if (request == null) return
        val file = files[request.textDocument.uri] ?: throw Exception("File not found")
        // Only a single content change is supported; the edit is applied to the stored file, and
        // the resulting range and text replace the client's.
        if (request.contentChanges.size != 1)  throw Exception("Invalid content changes")
        val tf = file.edit(FileEdit.fromLspEdit(request.contentChanges[0]))
            .toLspEdit()
        request.contentChanges[0].text = tf.text
        request.contentChanges[0].range = tf.range
        request.textDocument.uri = mapUri(request.textDocument.uri)
    }

    fun handleDidClose(request: DidCloseTextDocumentParams?) {
        if (request == null) return
        val uri = request.textDocument?.uri ?: return
        // Maps the URI before removing the file, since removeFile deletes the mapping this lookup
        // needs.
        request.textDocument.uri = mapUri(request.textDocument.uri)
        removeFile(uri)
    }

    fun mapUri(uri: String): String? {
        return uris[uri]
    }

    /**
     * Change prefixed document from project root to shadow dir
     */
    private fun swapRoot(input: Path): Path {
        // Takes the first root that prefixes the input; for example, root /p and shadow /s turn
        // /p/a/nb.py into /s/a/nb.py.
        val root = rootPaths.firstOrNull{ input.startsWith(it) } ?: throw IllegalArgumentException("file not in project")
        val relative = root.relativize(input)
        return shadowPath.resolve(relative)
    }

    private fun filenameWithoutExtension(path: Path): String {
        val fileName = path.fileName.toString()
        val lastDotIndex = fileName.lastIndexOf('.')
        // Cuts at the last dot, so a.b.ipynb gives a.b; a name without a dot is kept whole.
        return if (lastDotIndex != -1) {
            fileName.substring(0, lastDotIndex)
        } else {
            fileName
        }
    }

    private fun shadowUrlPath(uri: String): String {
        var path = Paths.get(URI(uri))
        path = path.resolveSibling("${filenameWithoutExtension(path)}.${ext}")
        path = swapRoot(path)
        return path.toUri().toString()
    }

    private fun syncFile(uri: String) {
        val file = files[uri] ?: return
        if (syncDisk) {
            // falls back to an empty path when no mapping exists
            val target = File(uris[uri]?.let { URI(it).path } ?: "")
            if (!target.parentFile.exists()) target.parentFile.mkdirs()
            target.writeText(file.processedText)
        }
    }

    private fun registerFile(
        uri: String,
        content: String
    ): JupyterLspFile {
        val file = JupyterLspFile(true, content)
        files[uri] = file
        val lspUri = shadowUrlPath(uri)
        // Both directions are recorded; registering the same URI again overwrites the file and its
        // mappings.
        uris[lspUri] = uri
        uris[uri] = lspUri
        syncFile(uri)
        return file
    }

    private fun removeFile(uri: String) {
        files.remove(uri)
        uris[uri]?.let { uris.remove(it) }
        uris.remove(uri)
    }

    fun dispose() {
        files.clear()
        uris.clear()
    }

}
