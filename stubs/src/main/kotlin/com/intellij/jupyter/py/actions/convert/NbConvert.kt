// Stand-in for the host IDE's API of package com.intellij.jupyter.py.actions.convert, written from this project's calls.
// nbconvert is Debian's jupyter-nbconvert; for webpdf its HTML is printed to PDF by Debian's headless chromium.
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

class JupyterNbConvertOperationException(val output: ProcessOutput) : Exception("nbconvert failed with exit code ${output.exitCode}")

object NbConverterUtils {
  private const val NBCONVERT = "/usr/bin/jupyter-nbconvert"
  private const val CHROMIUM = "/usr/bin/chromium"
  val DEFAULT_TIMEOUT: Duration = 1.minutes

  /** The stand-in installs nothing: Debian's package must be there. */
  fun ensureNbConvertInstalled(project: Project, sdk: Sdk) = check(File(NBCONVERT).canExecute()) { "nbconvert is not installed (Debian package jupyter-nbconvert)" }

  /** webpdf prints through Debian's chromium instead of a browser that Playwright downloads. */
  fun ensurePlaywrightInstalled(project: Project, sdk: Sdk) = check(File(CHROMIUM).canExecute()) { "chromium is not installed (Debian package chromium)" }

  /** Converts the notebook into `format`; the result is written beside it under the notebook's name. */
  fun execNbConvertExportCode(project: Project, file: VirtualFile, format: String, timeout: Duration, args: Array<String>) {
    val notebook = file.toNioPath()
    val stem = notebook.fileName.toString().substringBeforeLast('.')
    if (format != "webpdf") {
      run(listOf(NBCONVERT, "--to", format, *args, notebook.toString()), timeout)
      return
    }
    val temp = Files.createTempDirectory("webpdf")
    try {
      run(listOf(NBCONVERT, "--to", "html", *args, "--output-dir", temp.toString(), "--output", stem, notebook.toString()), timeout)
      val pdf = notebook.resolveSibling("$stem.pdf")
      val profile = Files.createDirectory(temp.resolve("profile"))
      val output = run(listOf(CHROMIUM, "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
        "--disable-component-update", "--disable-sync", "--user-data-dir=$profile", "--no-pdf-header-footer", "--print-to-pdf=$pdf",
        temp.resolve("$stem.html").toUri().toString()), timeout)
      if (!Files.isRegularFile(pdf)) throw JupyterNbConvertOperationException(ProcessOutput(output.stdout, output.stderr, 1))
    }
    finally {
      temp.toFile().deleteRecursively()
    }
  }

  private fun run(command: List<String>, timeout: Duration): ProcessOutput {
    println("run: " + command.joinToString(" "))
    val out = Files.createTempFile("out", ".txt")
    val err = Files.createTempFile("err", ".txt")
    try {
      val process = ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start()
      val finished = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      if (!finished) process.destroyForcibly().waitFor()
      val output = ProcessOutput(Files.readString(out), Files.readString(err), if (finished) process.exitValue() else -1, !finished)
      if (!finished || output.exitCode != 0) throw JupyterNbConvertOperationException(output)
      return output
    }
    finally {
      Files.delete(out)
      Files.delete(err)
    }
  }
}

/** The dialog that shows why a conversion failed: the stand-in prints its title and the converter's error output. */
object NbConvertErrorDialog {
  fun showResolveDialog(project: Project, format: String, file: VirtualFile, output: ProcessOutput) {
    println("dialog: Cannot convert ${file.name} to $format" + if (output.isTimeout) " (timed out)" else " (exit code ${output.exitCode})")
    output.stderr.lines().filter { it.isNotBlank() }.takeLast(5).forEach { println("  $it") }
  }
}
