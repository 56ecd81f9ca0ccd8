/*
 * Drives the chart actions of a CSV data grid and of notebooks through runIde, then checks both
 * the printed output and the notebook files written. Test notebooks are written as nbformat 4 JSON
 * with a single cell and read back with Jackson. Every add-chart test ends in assertChartCells: it
 * expects a data-input cell that loads the CSV and a visualization cell bound to the same
 * variable, and both must have run.
 */
package com.intellij.dataspell.impl.actions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The chart actions of a data grid and of notebooks, through the launcher and plugin.xml. */
class ChartActionsTest {
  @TempDir lateinit var dir: Path
  private val mapper = jacksonObjectMapper()
  private val chartEditorOn = arrayOf("--registry", "dataspell.chart.editor.enabled=true")

  private fun run(vararg args: String): String {
    return runIde(dir, *args)
  }

  /**
   * The file name holds a space, a dash and digits, so the variable and notebook names derived
   * from it get tested.
   */
  private fun sales() = Files.writeString(dir.resolve("Sales Data-2024.csv"), "city,sales\nOslo,10\nRome,25\nLima,7\n")

  /**
   * Only code cells get an outputs list, as nbformat gives outputs to code cells alone.
   */
  private fun notebook(name: String, type: String, source: String) = Files.writeString(dir.resolve(name), mapper.writeValueAsString(mapOf(
    "cells" to listOf(mapOf("cell_type" to type, "metadata" to emptyMap<String, Any>(), "source" to source) + if (type == "code") mapOf("outputs" to emptyList<Any>()) else emptyMap()),
    "metadata" to mapOf("kernelspec" to mapOf("name" to "python3", "display_name" to "Python 3")), "nbformat" to 4, "nbformat_minor" to 5)))

  private fun cells(name: String): List<JsonNode> = mapper.readTree(dir.resolve(name).toFile()).get("cells").toList()

  /** The data-input cell and the visualization cell our code inserted, with their metadata and the outputs of their runs. */
  private fun assertChartCells(cells: List<JsonNode>) {
    // The notebook must hold exactly the two inserted cells.
    assertEquals(2, cells.size)
    val (data, viz) = cells
    assertEquals("data_input", data.get("metadata").get("jupyter_cell_type").asText())
    // The variable name is the file name lowercased, with the space and the dash turned into
    // underscores and the extension dropped.
    assertEquals("{\"python_variable_name\":\"sales_data_2024\",\"file_path\":\"Sales Data-2024.csv\"}", data.get("metadata").get("DataInputCellData").toString())
    // The run printed the frame, with Rome as row 1.
    assertTrue(data.get("outputs")[0].get("data").get("text/plain").asText().contains("1  Rome     25"), data.toString())
    val meta = viz.get("metadata").get("VisualizationCellData")
    assertEquals("visualization", viz.get("metadata").get("jupyter_cell_type").asText())
    assertEquals("sales_data_2024", meta.get("variableName").asText())
    assertEquals("BAR", meta.get("plotName").asText())
    assertEquals("[\"city\",\"sales\"]", meta.get("columnsNames").toString())
    // The spec embeds all three CSV rows as data values.
    assertEquals(3, mapper.readTree(meta.get("vegaSpec").asText()).get("data").get("values").size())
    assertEquals("display_data", viz.get("outputs")[0].get("output_type").asText())
  }

  @Test
  fun `the chart editor opens on a grid with the chart our code suggests and the split button`() {
    sales()
    val out = run("action", "DSChartEditorTableAction", "Sales Data-2024.csv", *chartEditorOn)
    assertTrue(out.contains("chart type: BAR") && out.contains("columns: city (nominal), sales (quantitative)"), out)
    // The split button shows the main action with an arrow button beside it.
    assertTrue(out.contains("  [Add Chart to New Notebook]\n  [▾]"), out)
    assertTrue(run("action", "DSChartEditorTableAction", "Sales Data-2024.csv").contains("Chart Editor (hidden)"))
    Files.writeString(dir.resolve("empty.csv"), "city,sales\n")
    // A CSV with a header but no rows leaves the action disabled.
    assertTrue(run("action", "DSChartEditorTableAction", "empty.csv", *chartEditorOn).contains("Chart Editor (disabled)"))
  }

  @Test
  fun `add chart to a new notebook refuses an empty or taken name, then writes and runs both cells`() {
    sales()
    notebook("taken.ipynb", "code", "")
    // The name prompt gets three answers: a blank one, then the name of an existing notebook, then
    // sales, which is accepted.
    val out = run("action", "DSChartEditorTableAction", "Sales Data-2024.csv", *chartEditorOn, "--then", "Add Chart to New Notebook",
                  "--input", " ", "--input", "taken", "--input", "sales")
    // The suggested name swaps the space for an underscore but keeps the dash.
    assertTrue(out.contains("name [Sales_Data-2024]"), out)
    assertTrue(out.contains("error: The name must not be empty") && out.contains("error: File taken.ipynb already exists"), out)
    assertTrue(out.contains("cell 0: FinishedSuccessfully") && out.contains("cell 1: FinishedSuccessfully"), out)
    assertChartCells(cells("sales.ipynb"))
    Files.writeString(dir.resolve("2024.csv"), "city,sales\nOslo,10\n")
    // A file whose name is only digits still produces a notebook whose cells run.
    val year = run("action", "DSChartEditorTableAction", "2024.csv", *chartEditorOn, "--then", "Add Chart to New Notebook", "--input", "year")
    assertTrue(year.contains("cell 0: FinishedSuccessfully") && year.contains("cell 1: FinishedSuccessfully"), year)
  }

  @Test
  fun `add chart to an existing notebook replaces a single blank cell and appends after other cells`() {
    sales()
    notebook("blank.ipynb", "code", "")
    notebook("old.ipynb", "markdown", "# Old analysis")
    // Opens the arrow menu and picks the entry for an existing notebook.
    val more = arrayOf("--then", "▾", "--input", "Add Chart to Existing Notebook")
    // blank.ipynb is open, so the notebook chooser offers it directly.
    val out = run("action", "DSChartEditorTableAction", "Sales Data-2024.csv", "--open", "blank.ipynb", *chartEditorOn, *more, "--input", "blank")
    assertTrue(out.contains("[Add Chart to Existing Notebook | Copy as Vega-Lite JSON | Export to SVG | Export to PNG]"), out)
    assertTrue(out.contains("Add Chart to Existing Notebook [blank | Search...]"), out)
    // The single empty code cell was replaced, which leaves only the two chart cells.
    assertChartCells(cells("blank.ipynb"))
    // old.ipynb is not open, so it is reached through Search....
    run("action", "DSChartEditorTableAction", "Sales Data-2024.csv", *chartEditorOn, *more, "--input", "Search...", "--input", "old.ipynb")
    val old = cells("old.ipynb")
    assertEquals("markdown", old[0].get("cell_type").asText())
    // The markdown cell stays first, and the chart cells come after it.
    assertChartCells(old.drop(1))
  }

  @Test
  fun `the grid's own chart action is hidden once the chart editor is on`() {
    Files.writeString(dir.resolve("sales.csv"), "city,sales\nOslo,10\nRome,25\n")
    // With the chart editor on, the grid's own chart action is hidden; with it off, the action
    // draws its chart of the two rows.
    assertTrue(run("action", "Console.TableResult.ShowChart", "sales.csv", *chartEditorOn).contains("action Console.TableResult.ShowChart:  (hidden)"))
    assertTrue(run("action", "Console.TableResult.ShowChart", "sales.csv").contains("grid chart of 2 rows: city, sales"))
  }
}
