/*
 * Checks JupyterLspFile, which turns text with #%% cell headers into the Python text given to a
 * language server by keeping code-cell lines and blanking headers and markdown lines, and checks
 * that incremental edits keep that text equal to a full recompute. The helpers full, apply and
 * check form the reference: apply replays an edit by line offsets, and check compares both the
 * file's new state and the edit it sends on against full. Other tests cover LspFileSystem's
 * mapping between notebook URIs and shadow .py URIs, PyLsp's diagnostic filtering, and
 * TextDocumentServiceProxy's translation of requests and results.
 */
package com.intellij.dataspell.jupyter.lsp

import com.intellij.dataspell.jupyter.lsp.client.*
import com.intellij.dataspell.jupyter.lsp.instances.python.PyLsp
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.random.Random
import com.intellij.dataspell.jupyter.lsp.client.Position as P
import com.intellij.dataspell.jupyter.lsp.client.Range as R

/** The notebook-to-text rules that the language-server jobs rest on. */
class ShadowFileTest {
  @TempDir lateinit var dir: Path

  /**
   * Builds a fresh file from the whole text each time, which serves as the expected result for
   * every incremental edit.
   */
  private fun full(text: String) = JupyterLspFile(false, text).processedText

  private fun apply(text: String, edit: FileEdit): String {
    // A FileEdit without a range replaces the whole text.
    val range = edit.range ?: return edit.text
    // Offsets of each line start: for "ab\ncd" starts is [0, 3], so position (1, 1) maps to offset
    // 4.
    val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    return text.substring(0, starts[range.start.line] + range.start.character) + edit.text + text.substring(starts[range.end.line] + range.end.character)
  }

  /** Edits incrementally, and checks the result and the edit sent on against the full transform. */
  private fun check(file: JupyterLspFile, edit: FileEdit) {
    val before = file.processedText
    // edit returns the change expressed against the processed text, which is what the server would
    // receive.
    val sent = file.edit(edit)
    assertEquals(full(file.text), file.processedText, "incremental result after $edit")
    // Replaying the sent edit on the old processed text must give the new one, so the server's
    // copy stays in step.
    assertEquals(file.processedText, apply(before, sent), "edit sent to the server for $edit")
  }

  @Test
  fun `full transform keeps code lines and blanks the rest`() {
    val text = "#%%\nimport os\nx = 1\n#%% md\n# T\nt\n#%%\nprint(x)"
    // Eight lines in, eight lines out: headers and the markdown cell's two lines become empty, so
    // line numbers match between notebook and server text.
    assertEquals("\nimport os\nx = 1\n\n\n\n\nprint(x)", full(text))
    assertEquals(full(text.replace("x = 1", "y = 2")), JupyterLspFile(false, text).apply { edit(FileEdit(R(P(2, 0), P(2, 5)), "y = 2")) }.processedText)
    // Code cells become "#%%" plus their source and markdown cells "#%% md"; the raw cell is
    // dropped; source may be a list of lines or one string.
    assertEquals("#%%\nimport os\nx = 1\n#%% md\n# T\nt", extractTextFromNotebookJson(
      """{"cells":[{"cell_type":"code","source":["import os\n","x = 1"]},{"cell_type":"markdown","source":"# T\nt"},{"cell_type":"raw","source":"r"}]}"""))
    // Text that is not JSON is returned unchanged.
    assertEquals("not json", extractTextFromNotebookJson("not json"))
  }

  @Test
  fun `incremental edits that make or break headers match the full transform`() {
    // A header made from both sides of the edit, a header typed in a multi-line insert whose last line
    // joins the tail, a header made by deleting the text before it, and a header broken by an insert.
    check(JupyterLspFile(true, "#%% md\ntext\n %%\ny = 2"), FileEdit(R(P(2, 0), P(2, 1)), "#"))
    check(JupyterLspFile(true, "#%% md\ntext\n%%\ny = 2"), FileEdit(R(P(1, 4), P(1, 4)), "\nmore\n#"))
    check(JupyterLspFile(true, "#%% md\ntext\n #%%\ny = 2"), FileEdit(R(P(2, 0), P(2, 1)), ""))
    check(JupyterLspFile(true, "#%%\nx\n#%%\ny = 2"), FileEdit(R(P(2, 0), P(2, 0)), "a"))
  }

  @Test
  fun `random incremental edits match the full transform`() {
    // The pieces include header fragments and newlines so that random edits often create, split or
    // join headers; the starting text uses only single-line pieces.
    val pieces = listOf("#%%", "#%% md", "x = 1", "", "#", "%", "%%", " ", "\n", "\n#", "#%\n", "y\n#%%\nz")
    // A fixed seed makes any failing edit sequence repeatable.
    val random = Random(7)
    repeat(3000) {
      var text = (0 until random.nextInt(1, 6)).joinToString("\n") { pieces.filter { !it.contains('\n') }.random(random) }
      val file = JupyterLspFile(true, text)
      repeat(4) {
        val lines = text.split("\n")
        val l1 = random.nextInt(lines.size); val c1 = random.nextInt(lines[l1].length + 1)
        // The end is never before the start: on the same line c2 is drawn from c1 upward.
        val l2 = random.nextInt(l1, lines.size); val c2 = if (l2 == l1) random.nextInt(c1, lines[l2].length + 1) else random.nextInt(lines[l2].length + 1)
        val edit = FileEdit(R(P(l1, c1), P(l2, c2)), if (random.nextBoolean()) "" else pieces.random(random))
        check(file, edit)
        // Positions for the next edit are drawn from the file's current text.
        text = file.text
      }
    }
  }

  /**
   * Uses root as the notebook root and dir/shadow as the place for shadow files.
   */
  private fun fileSystem(root: Path = dir) = LspFileSystem(Project(dir), "py", listOf(root), dir.resolve("shadow"), false)

  @Test
  fun `notebook URIs map to shadow py URIs and back, also with spaces`() {
    val vfs = fileSystem(dir.resolve("my project"))
    val uri = dir.resolve("my project/sub dir/my nb.ipynb").toUri().toString()
    val open = DidOpenTextDocumentParams(TextDocumentItem(uri, "python", 1, """{"cells":[{"cell_type":"code","source":"x = 1"}]}"""))
    // handleDidOpen rewrites the params in place: the URI becomes the shadow .py path and the text
    // the processed code.
    vfs.handleDidOpen(null, open)
    // The path under the root is kept with .ipynb replaced by .py, and spaces survive the round
    // trip as URI escapes.
    val shadow = dir.resolve("shadow/sub dir/my nb.py").toUri().toString()
    assertEquals(shadow, open.textDocument.uri)
    assertEquals("\nx = 1", open.textDocument.text)
    assertEquals(uri, vfs.mapUri(shadow))
    // Both URIs resolve to the same file object.
    assertSame(vfs.fileByUri(uri), vfs.fileByUri(shadow))
    vfs.handleDidClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
    // After close the shadow URI no longer maps back.
    assertNull(vfs.mapUri(shadow))
  }

  @Test
  fun `diagnostics on blanked lines and PyLsp's blank-line codes are dropped`() {
    val file = JupyterLspFile(false, "#%%\nx = 1\n#%% md\ntext\n#%%\ny = 2\n")
    fun d(line: Int, endLine: Int = line, code: String = "E225") = Diagnostic(Range(Position(line, 0), Position(endLine, 0)), "m").apply { this.code = Either.forLeft(code) }
    // Lines are 0 #%%, 1 x = 1, 2 #%% md, 3 text, 4 #%%, 5 y = 2, 6 empty; only d(1) survives,
    // while the diagnostic on markdown, the one spanning into it, and the E303 and W391 codes are
    // dropped.
    val params = PublishDiagnosticsParams("u", listOf(d(1), d(3), d(1, 3), d(5, code = "E303"), d(6, code = "W391")))
    PyLsp().filterDiagnostics(file, params)
    assertEquals(listOf(1), params.diagnostics.map { it.range.start.line })
    val kept = PublishDiagnosticsParams("u", listOf(d(7, code = "E303")))
    PyLsp().filterDiagnostics(JupyterLspFile(false, "#%%\nx = 1\n\n\n\n\n\n\ny = 2"), kept)
    assertEquals(1, kept.diagnostics.size, "E303 after the cell's own blank lines stays")
  }

  @Test
  fun `definition and references are mapped both ways, outside locations keep their URI, initialized is passed on`() {
    val project = Project(dir)
    Files.writeString(dir.resolve("nb.ipynb"), "{}")
    val vfs = fileSystem()
    val uri = dir.resolve("nb.ipynb").toUri().toString()
    vfs.handleDidOpen(null, DidOpenTextDocumentParams(TextDocumentItem(uri, "python", 1, """{"cells":[{"cell_type":"code","source":"import os"}]}""")))
    val shadow = vfs.mapUri(uri)!!
    val library = "file:///usr/lib/python3.11/os.py"
    val seen = mutableListOf<String>()
    // The fake server records the URI of each request so the test can see that it only ever gets
    // the shadow URI.
    val server = object : TextDocumentService {
      override fun definition(params: DefinitionParams): CompletableFuture<Either<List<out Location>, List<out LocationLink>>> {
        seen.add(params.textDocument.uri)
        // Any line after 0 returns null, to check that an empty answer passes through.
        if (params.position.line > 0) return CompletableFuture.completedFuture(null)
        // One location inside the shadow file and one in a library file outside the project.
        return CompletableFuture.completedFuture(Either.forLeft(listOf(Location(shadow, Range()), Location(library, Range()))))
      }
      override fun references(params: ReferenceParams): CompletableFuture<List<out Location>> {
        seen.add(params.textDocument.uri)
        return CompletableFuture.completedFuture(listOf(Location(shadow, Range())))
      }
      override fun didOpen(params: DidOpenTextDocumentParams) {}
      override fun didChange(params: DidChangeTextDocumentParams) {}
      override fun didClose(params: DidCloseTextDocumentParams) {}
      override fun didSave(params: DidSaveTextDocumentParams) {}
    }
    val proxy = TextDocumentServiceProxy(server, vfs, JupyterLspServerDescriptor(project, PyLsp()))
    val definition = proxy.definition(DefinitionParams(TextDocumentIdentifier(uri), Position(0, 8))).get()!!.left!!
    // The shadow location is mapped back to the notebook URI while the library URI is left as it
    // is.
    assertEquals(listOf(uri, library), definition.map { it.uri })
    val references = proxy.references(ReferenceParams(TextDocumentIdentifier(uri), Position(0, 8), ReferenceContext(true))).get()!!
    assertEquals(listOf(uri), references.map { it!!.uri })
    assertEquals(listOf(shadow, shadow), seen)
    assertNull(proxy.definition(DefinitionParams(TextDocumentIdentifier(uri), Position(1, 0))).get(), "no definition found is no error")

    var initialized = false
    // initialize returns a future that never completes; only the initialized notification matters
    // here.
    val wrapped = JupyterLspServerDescriptor(project, PyLsp()).wrapLsp4jServer(object : LanguageServer {
      override fun initialize(params: InitializeParams?) = CompletableFuture<InitializeResult>()
      override fun initialized(params: InitializedParams) { initialized = true }
      override fun shutdown() = CompletableFuture<Any>()
      override fun exit() {}
      override fun getTextDocumentService() = server
      override fun getWorkspaceService(): WorkspaceService = throw UnsupportedOperationException()
    })
    wrapped.initialized(InitializedParams())
    assertTrue(initialized, "the initialized notification reaches the server")
  }
}
