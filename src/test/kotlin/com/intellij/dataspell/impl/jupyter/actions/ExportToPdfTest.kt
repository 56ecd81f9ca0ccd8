/*
 * Runs the three PDF export actions on a small notebook and reads each written PDF back as text
 * with pdftotext. The test ties each nbconvert template flag to the variants that must pass it,
 * then checks that only the expected lines reach the PDF. The last test works directly on
 * UniqueConversion, the per-file lock that keeps a second conversion of the same file from running
 * its block.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.standin.runIde
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Notebook export to PDF through the registered actions, Debian's nbconvert and chromium. */
class ExportToPdfTest {
  @TempDir lateinit var dir: Path

  private fun run(vararg args: String): String {
    return runIde(dir, *args)
  }

  /**
   * Stdout is read before waitFor, so a large output cannot fill the pipe and stall the process.
   */
  private fun pdfText(pdf: Path): String =
    ProcessBuilder("pdftotext", pdf.toString(), "-").start().let { p -> p.inputStream.readAllBytes().decodeToString().also { p.waitFor() } }

  @Test
  fun `each variant writes the pdf beside the notebook, leaving out what it says`() {
    // The file name has an inner dot, so the PDF name must replace only the last extension.
    Files.writeString(dir.resolve("report.v2.ipynb"), """{"cells": [{"cell_type": "markdown", "metadata": {}, "source": ["# Sales report"]},
      {"cell_type": "code", "metadata": {}, "source": ["print('total', 6 * 7)"], "execution_count": 1,
       "outputs": [{"name": "stdout", "output_type": "stream", "text": ["total 42\n"]}]}],
      "metadata": {"kernelspec": {"name": "python3", "language": "python", "display_name": "Python 3"}}, "nbformat": 4, "nbformat_minor": 5}""")
    val pdf = dir.resolve("report.v2.pdf")
    val expected = mapOf(
      "JupyterFullExportToPdfAction" to listOf("Sales report", "print('total', 6 * 7)", "total 42"),
      "JupyterOutputsAndMarkdownExportToPdfAction" to listOf("Sales report", "total 42"),
      "JupyterOutputsExportToPdfAction" to listOf("total 42"))
    for ((id, lines) in expected) {
      // The PDF is deleted first, so each variant is checked against a fresh file.
      Files.deleteIfExists(pdf)
      val out = run("action", id, "report.v2.ipynb")
      assertTrue(out.contains("reveal file: $pdf"), out)
      assertTrue(out.contains("--TemplateExporter.exclude_output_prompt=True --TemplateExporter.exclude_input_prompt=True"), out)
      // Every variant except the full one leaves out code input, and only the outputs-only variant
      // also leaves out markdown.
      assertEquals(id != "JupyterFullExportToPdfAction", out.contains("--TemplateExporter.exclude_input=True"), out)
      assertEquals(id == "JupyterOutputsExportToPdfAction", out.contains("--TemplateExporter.exclude_markdown=True"), out)
      // Blank lines are ignored, and the remaining lines must match exactly and in order.
      assertEquals(lines, pdfText(pdf).lines().filter { it.isNotBlank() }, id)
    }
    // A second click while the first conversion runs finds the action disabled; one conversion runs.
    val twice = run("action", "JupyterFullExportToPdfAction", "report.v2.ipynb", "--repeat", "2")
    assertTrue(twice.contains("action JupyterFullExportToPdfAction: Export Notebook to PDF (disabled)"), twice)
    // Only one progress line shows that the conversion started once.
    assertEquals(1, twice.lines().count { it.startsWith("progress: Converting notebook to PDF") }, twice)
  }

  @Test
  fun `a failing conversion shows the error dialog and writes no pdf`() {
    // The notebook has no metadata key, which the converter rejects.
    Files.writeString(dir.resolve("broken.ipynb"), """{"cells": [], "nbformat": 4, "nbformat_minor": 5}""")
    val out = run("action", "JupyterFullExportToPdfAction", "broken.ipynb")
    assertTrue(out.contains("dialog: Cannot convert broken.ipynb to webpdf (exit code 1)"), out)
    assertTrue(out.contains("missing an expected key: metadata"), out)
    assertFalse(Files.exists(dir.resolve("broken.pdf")))
    assertFalse(out.contains("reveal"), out)
  }

  @Test
  fun `the conversion lock admits one action per file and is released after a failure`() = runBlocking {
    val a = Files.createFile(dir.resolve("a.ipynb")).let { LocalFileSystem.getInstance().findFileByPath(it.toString())!! }
    val b = Files.createFile(dir.resolve("b.ipynb")).let { LocalFileSystem.getInstance().findFileByPath(it.toString())!! }
    val lock = UniqueConversion()
    val release = CompletableDeferred<Unit>()
    val ran = mutableListOf<String>()
    val first = async { lock.tryExecute(a) { ran.add("a1"); release.await() } }
    // Yields until the first block holds the lock for a, so the calls that follow find it taken.
    while (!lock.isLocked(a)) kotlinx.coroutines.yield()
    // A second call for a while the lock is held returns without running its block; b has its own
    // lock, so its block runs at once.
    lock.tryExecute(a) { ran.add("a2") }
    lock.tryExecute(b) { ran.add("b") }
    // The lock for b is free again once its block has finished.
    assertFalse(lock.isLocked(b))
    release.complete(Unit)
    first.await()
    assertFalse(lock.isLocked(a))
    // The failing block's exception reaches the caller, and the lock is still released, since the
    // next call for a runs.
    assertThrows(IllegalStateException::class.java) { runBlocking { lock.tryExecute(a) { error("conversion failed") } } }
    lock.tryExecute(a) { ran.add("a3") }
    // a2 never ran, and b ran before a1 was released.
    assertEquals(listOf("a1", "b", "a3"), ran)
  }
}
