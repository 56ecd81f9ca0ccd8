// Stand-in for the host IDE's API of package com.intellij.jupyter.py.actions.convert (formats, script conversion), written from this project's calls.
package com.intellij.jupyter.py.actions.convert

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

object NbConvertExportFormats {
  private val titles = linkedMapOf("html" to "HTML", "pdf" to "PDF", "webpdf" to "PDF via HTML", "markdown" to "Markdown", "python" to "Python",
    "latex" to "LaTeX", "rst" to "reStructuredText", "asciidoc" to "AsciiDoc", "script" to "Script", "notebook" to "Notebook",
    "slides" to "Reveal.js slides", "qtpdf" to "PDF via Qt", "qtpng" to "PNG via Qt", "custom" to "Custom")
  val mainFormats: List<String> = listOf("html", "webpdf", "markdown", "python", "latex")
  val additionalFormats: List<String> = listOf("rst", "asciidoc", "script", "notebook", "slides", "qtpdf", "qtpng", "custom")

  @JvmStatic fun getTitle(id: String): String = titles[id] ?: id
}

/** Notebook to percent-format script ("# %%" before each code cell, "# %% [markdown]" before commented markdown) and back. */
object JupyterPyScriptConverter {
  fun convertJupyterToPython(source: VirtualFile, target: VirtualFile) {
    val cells = jackson.readTree(source.toNioPath().toFile()).get("cells")?.toList().orEmpty()
    val text = cells.joinToString("\n\n") { cell ->
      val src = cell.get("source").let { s -> if (s.isArray) s.joinToString("") { it.asText() } else s.asText() }
      if (cell.get("cell_type").asText() == "code") "# %%\n$src" else "# %% [markdown]\n" + src.lines().joinToString("\n") { "# $it" }
    }
    Files.writeString(target.toNioPath(), text + "\n")
    println("file written: ${target.path}")
  }

  fun convertPythonToJupyter(source: VirtualFile, target: VirtualFile) {
    val notebook = jackson.createObjectNode().put("nbformat", 4).put("nbformat_minor", 5)
    notebook.putObject("metadata").putObject("kernelspec").put("name", "python3").put("language", "python").put("display_name", "Python 3")
    val cells = notebook.putArray("cells")
    val chunks = mutableListOf<Pair<Boolean, MutableList<String>>>()
    for (line in Files.readAllLines(source.toNioPath())) {
      val header = line.trim()
      when {
        header.startsWith("# %%") || header.startsWith("#%%") -> chunks.add(("[markdown]" in header) to mutableListOf())
        else -> (chunks.lastOrNull() ?: (false to mutableListOf<String>()).also { chunks.add(it) }).second.add(line)
      }
    }
    for ((markdown, lines) in chunks) {
      val body = lines.map { if (markdown) it.removePrefix("#").removePrefix(" ") else it }.joinToString("\n").trim('\n')
      val cell: ObjectNode = cells.addObject().put("cell_type", if (markdown) "markdown" else "code")
      cell.putObject("metadata")
      val sourceLines = body.split("\n")
      cell.putArray("source").apply { sourceLines.forEachIndexed { i, l -> add(if (i < sourceLines.size - 1) "$l\n" else l) } }
      if (!markdown) { cell.putArray("outputs"); cell.putNull("execution_count") }
    }
    jackson.writerWithDefaultPrettyPrinter().writeValue(target.toNioPath().toFile(), notebook)
    println("file written: ${target.path}")
  }
}
