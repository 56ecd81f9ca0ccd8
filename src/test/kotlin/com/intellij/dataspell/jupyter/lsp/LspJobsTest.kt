/*
 * Drives the notebook language-server client end to end. Each test writes an .ipynb into a
 * temporary folder, launches StandInIde on that folder through runIde with launcher arguments, and
 * asserts on the text the run printed. Settings made with the settings command are saved under
 * .idea, so a later run in the same test sees them; enableLsp must therefore run before the
 * notebook is opened. Diagnostics and edit positions are checked in cell coordinates, showing that
 * pylsp positions are mapped back onto cells.
 */
package com.intellij.dataspell.jupyter.lsp

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspMode
import com.intellij.dataspell.jupyter.lsp.settings.python.JupyterLspPythonSettings
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.psi.PsiFile
import com.intellij.standin.StandInIde
import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The jobs of the notebook language-server client, run through the stand-in IDE and the real pylsp. */
class LspJobsTest {
  /**
   * Fresh folder per test, holding nb.ipynb and the saved .idea settings.
   */
  @TempDir lateinit var dir: Path

  /**
   * Writes nb.ipynb from (cell type, source) pairs.
   */
  private fun notebook(vararg cells: Pair<String, String>) {
    // Sources are escaped by Jackson so newlines and quotes survive; only code cells get an empty
    // outputs list.
    val json = cells.joinToString(",") { (type, src) ->
      """{"cell_type": "$type", "metadata": {}, "source": ${com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().writeValueAsString(src)}${if (type == "code") ", \"outputs\": []" else ""}}"""
    }
    // The header declares a Python kernelspec and nbformat 4.5.
    Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [$json], "metadata": {"kernelspec": {"language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
  }

  /**
   * Runs one launcher command on dir and returns everything it printed; body lets a test act on
   * the running IDE, and by default just runs the command.
   */
  private fun run(vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
    return runIde(dir, *args, body = body)
  }

  /**
   * Selects LSP for Python notebooks on the settings page; the choice is written to
   * .idea/workspace.json, which is how later runs find it.
   */
  private fun enableLsp() = run("settings", "JupyterLspPythonConfigurable", "--set", "Python notebooks=LSP")

  @Test
  fun `settings page switches Python notebooks to LSP and saves it`() {
    val page = enableLsp()
    assertTrue(page.contains("page: Tools > Jupyter LSP > Python"), page)
    // (x) marks the selected option; Installed is the page's status for the default server.
    assertTrue(page.contains("(x) LSP") && page.contains("Installed"), page)
    // The saved value is the mode ENABLED, not the label LSP.
    assertTrue(Files.readString(dir.resolve(".idea/workspace.json")).contains("\"innerServiceMode\" : \"ENABLED\""))
  }

  @Test
  fun `no server starts while the setting is disabled`() {
    notebook("code" to "x=1")
    // No enableLsp here, so opening the notebook must report that no server serves it.
    assertTrue(run("open", "nb.ipynb").contains("no language server for nb.ipynb"))
  }

  @Test
  fun `open notebook prints pylsp diagnostics mapped onto the cells`() {
    enableLsp()
    // Three cells: two code cells around a markdown cell.
    notebook("code" to "import os\nx=1", "markdown" to "# Title\ntext", "code" to "print(x)\n")
    val out = run("open", "nb.ipynb")
    assertTrue(out.contains("language server widget: Jupyter LSP (pylsp)"), out)
    // Lines and columns are zero-based within the cell: in x=1, on the second line of cell 0, the
    // = sits at column 1, where pycodestyle reports E225.
    assertTrue(out.contains("diagnostic: cell 0 line 1 col 1: E225"), out)
    // The unused import sits at the very start of cell 0.
    assertTrue(out.contains("diagnostic: cell 0 line 0 col 0: 'os' imported but unused"), out)
    // The blanked markdown lines would give E303 and the last blank line W391: PyLsp drops both.
    assertFalse(out.contains("E303") || out.contains("W391"), out)
  }

  @Test
  fun `completion after os dot in a code cell`() {
    enableLsp()
    notebook("code" to "import os", "markdown" to "text", "code" to "os.pa")
    // Completion at 5:5; column 5 is just past os.pa in the last cell.
    val out = run("open", "nb.ipynb", "--complete", "5:5")
    val items = out.lines().filter { it.startsWith("completion: ") }
    // Every item must start with the typed prefix pa, and path must be among them.
    assertTrue(items.isNotEmpty() && items.all { it.startsWith("completion: pa") }, out)
    assertTrue(items.any { it.startsWith("completion: path") }, out)
  }

  @Test
  fun `an edit is mapped and the new diagnostics name the right lines`() {
    enableLsp()
    notebook("code" to "import os\nprint(os.name)", "markdown" to "text", "code" to "y = 1")
    // The edit at 6:5 inserts a newline and z=2 after y = 1, column 5 being the end of that line.
    val out = run("open", "nb.ipynb", "--edit", "6:5:\nz=2")
    assertTrue(out.contains("diagnostic: cell 2 line 1 col 1: E225"), out)
    // The edit also reaches the saved notebook file.
    assertTrue(Files.readString(dir.resolve("nb.ipynb")).contains("z=2"))
  }

  @Test
  fun `setting back to disabled stops the server and a language change restarts it`() {
    enableLsp()
    notebook("code" to "x = 1")
    // This body runs inside the IDE, so the test can flip settings and the notebook language while
    // the server lives.
    run("open", "nb.ipynb") { ide ->
      val file = ide.open("nb.ipynb")
      val manager = LspServerManager.getInstance(ide.project)
      assertEquals(1, ide.serversFor(file).size)
      // The inspection suppressor registered for Python, looked up by its language attribute.
      val suppressor = ExtensionsArea.beans("com.intellij.lang.inspectionSuppressor").single { it.attributes["language"] == "Python" }.instance as InspectionSuppressor
      // In the notebook, PyStatementEffect is suppressed while spell checking is not.
      assertTrue(suppressor.isSuppressedFor(PsiFile(ide.project, file), "PyStatementEffect"))
      assertFalse(suppressor.isSuppressedFor(PsiFile(ide.project, file), "SpellCheckingInspection"))

      // Changing the notebook language to JupyterR must stop its Python server.
      BackedNotebookVirtualFile.takeIfBacked(file)!!.notebookOrNull!!.language = Language("JupyterR")
      assertTrue(manager.servers.none { it.isRunning }, "the server of a notebook that is no longer Python stops")
      BackedNotebookVirtualFile.takeIfBacked(file)!!.notebookOrNull!!.language = Language("JupyterPython")
      // Disabling and then enabling again restarts the server; the restart happens in background
      // work, hence the wait before counting.
      JupyterLspPythonSettings.get(ide.project).serviceMode = JupyterLspMode.DISABLED
      JupyterLspPythonSettings.get(ide.project).serviceMode = JupyterLspMode.ENABLED
      ApplicationManager.getApplication().waitForBackgroundWork()
      assertEquals(1, ide.serversFor(file).size)
      // Setting DISABLED last leaves no running server.
      JupyterLspPythonSettings.get(ide.project).serviceMode = JupyterLspMode.DISABLED
      assertTrue(manager.servers.none { it.isRunning })
    }
  }

  @Test
  fun `a server that is not installed gives the not-installed notification`() {
    notebook("code" to "x = 1")
    // Choosing pylance as the server makes the page report it as not installed, since it is not on
    // PATH.
    run("settings", "JupyterLspPythonConfigurable", "--set", "Python notebooks=LSP", "--set", "Server=pylance").let {
      assertTrue(it.contains("Not installed: pylance is not on PATH"), it)
    }
    val out = run("open", "nb.ipynb")
    // Opening the notebook then shows a WARNING notification in the Jupyter LSP group.
    assertTrue(out.contains("notification [WARNING] Jupyter LSP: The pylance language server is not installed"), out)
    // No warning about the notification id may be printed.
    assertFalse(out.contains("warning: notification id"), out)
    // The shown notification carries the display id language.server.is.not.installed.
    assertTrue(NotificationGroupManager.shown.any { it.displayId == "language.server.is.not.installed" })
  }
}
