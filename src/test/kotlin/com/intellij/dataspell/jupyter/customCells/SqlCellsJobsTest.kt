package com.intellij.dataspell.jupyter.customCells

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.standin.Options
import com.intellij.standin.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The jobs of the SQL and data-input cells, run through the stand-in IDE as plugin.xml registers them. */
class SqlCellsJobsTest {
  @TempDir lateinit var dir: Path
  private val mapper = jacksonObjectMapper()

  private fun notebook(vararg cells: Map<String, Any>, name: String = "nb.ipynb") {
    val json = mapOf("cells" to cells.map { mapOf("metadata" to emptyMap<String, Any>(), "outputs" to emptyList<Any>()) + it },
                     "metadata" to mapOf("kernelspec" to mapOf("language" to "python")), "nbformat" to 4, "nbformat_minor" to 5)
    Files.writeString(dir.resolve(name), mapper.writeValueAsString(json))
  }

  private fun code(source: String, metadata: Map<String, Any> = emptyMap()) = mapOf("cell_type" to "code", "source" to source, "metadata" to metadata)

  private fun run(vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try {
      val ide = StandInIde(dir, Options(listOf(dir.toString(), *args)))
      try { body(ide) } finally { ide.exit() }
    } finally { System.setOut(old) }
    return out.toString()
  }

  private fun savedCells() = mapper.readTree(dir.resolve("nb.ipynb").toFile()).get("cells")

  @Test
  fun `a %%sql code cell loads as an SQL cell and is saved back with the magic`() {
    notebook(code("%%sql\nSELECT 1"), code("x = 1"))
    val out = run { ide -> ide.open("nb.ipynb"); ide.editors.values.single().modified = true }
    assertTrue(out.contains("cell 0: SQL: SELECT 1") && out.contains("cell 1: CODE: x = 1"), out)
    val saved = savedCells()
    assertEquals("code", saved[0].get("cell_type").asText())
    assertEquals("%%sql\nSELECT 1", saved[0].get("source").joinToString("") { it.asText() })
  }
}
