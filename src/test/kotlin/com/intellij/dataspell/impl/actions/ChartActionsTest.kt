package com.intellij.dataspell.impl.actions

import com.intellij.standin.Options
import com.intellij.standin.StandInIde
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The chart actions of a data grid and of notebooks, through the launcher and plugin.xml. */
class ChartActionsTest {
  @TempDir lateinit var dir: Path

  private fun run(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try {
      val ide = StandInIde(dir, Options(listOf(dir.toString(), *args)))
      try { ide.run() } finally { ide.exit() }
    } finally { System.setOut(old) }
    return out.toString()
  }

  private val chartEditorOn = arrayOf("--registry", "dataspell.chart.editor.enabled=true")

  @Test
  fun `the grid's own chart action is hidden once the chart editor is on`() {
    Files.writeString(dir.resolve("sales.csv"), "city,sales\nOslo,10\nRome,25\n")
    assertTrue(run("action", "Console.TableResult.ShowChart", "sales.csv", *chartEditorOn).contains("action Console.TableResult.ShowChart:  (hidden)"))
    assertTrue(run("action", "Console.TableResult.ShowChart", "sales.csv").contains("grid chart of 2 rows: city, sales"))
  }
}
