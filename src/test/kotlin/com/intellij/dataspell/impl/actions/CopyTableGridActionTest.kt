/*
 * Checks the grid copy action on a CSV whose quoted cell holds a comma, so both the TSV and the
 * HTML copies must show the value without quotes. run rewrites the file before each launch and
 * passes the extra options, a page size or a cell selection, on to the launcher.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Copying the selection of a .csv file's data grid through the registered action. */
class CopyTableGridActionTest {
  @TempDir lateinit var dir: Path

  private fun run(vararg args: String): String {
    Files.writeString(dir.resolve("sales.csv"), "city,sales\nOslo,10\n\"Rome, IT\",25\nLima,7\n")
    return runIde(dir, "action", "CopyTableGridAction", "sales.csv", *args)
  }

  @Test
  fun `copies the page as html and tsv and tells that only the visible rows were copied`() {
    // With two rows per page, only Oslo and Rome are copied, and a tooltip says the other rows
    // were left out.
    val out = run("--page-size", "2")
    assertTrue(out.contains("clipboard html: <table border=\"1\" style=\"border-collapse:collapse\">\n  <tr><th>city</th><th>sales</th></tr>\n" +
      "  <tr><td>Oslo</td><td>10</td></tr>\n  <tr><td>Rome, IT</td><td>25</td></tr>\n</table>"), out)
    assertTrue(out.contains("clipboard: city\tsales\nOslo\t10\nRome, IT\t25\n"), out)
    assertTrue(out.contains("tooltip: Only the visible rows were copied"), out)
    assertTrue(out.contains("icon: General.GreenCheckmark"), out)
  }

  @Test
  fun `a selection within a page that holds the whole table copies only those cells, with no tooltip`() {
    // Rows 1 to 2 of column 1 select the sales values 25 and 7, with the column header first.
    val out = run("--select", "1-2:1")
    assertTrue(out.contains("clipboard: sales\n25\n7\n"), out)
    assertFalse(out.contains("tooltip"), out)
  }
}
