/*
 * Drives the visualization and data wrangler cell jobs end to end through runIde. Each test writes
 * sales.csv and a notebook that loads it into df with pandas, and may add a visualization cell of
 * df. It then runs a mode or action on one cell with queued inputs, follow-up steps and registry
 * flags, and re-reads the saved notebook to check metadata, outputs and sources. Visualization
 * runs are checked for the frame's rows being written into the saved Vega spec. Data wrangler runs
 * are checked for pandas code generated from the chosen steps.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.standin.StandInIde
import com.intellij.standin.runIde
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The visualization and data wrangler cell jobs, run through the stand-in IDE, plugin.xml and the python3 kernel. */
class VisualizationJobsTest {
  @TempDir lateinit var dir: Path
  private val json = jacksonObjectMapper()
  /**
   * A bar chart of sales per city with no data. A run fills in data.values from the frame.
   */
  private val spec = """{"mark": "bar", "encoding": {"x": {"field": "city", "type": "nominal"}, "y": {"field": "sales", "type": "quantitative"}}}"""

  /** A notebook reading a CSV with pandas, then (with [visualization]) a visualization cell of its frame. */
  private fun notebook(visualization: Boolean = true) {
    // Two rows whose cities Oslo and Rome are expected back, in order, in the saved spec.
    Files.writeString(dir.resolve("sales.csv"), "city,sales\nOslo,10\nRome,25\n")
    // The code cell ends with df, so running it shows the frame.
    val code = """{"cell_type": "code", "metadata": {}, "source": "import pandas as pd\ndf = pd.read_csv('sales.csv')\ndf", "outputs": [], "execution_count": null}"""
    // Jackson writes the metadata, so the spec is escaped as a JSON string inside it.
    val meta = json.writeValueAsString(mapOf("jupyter_cell_type" to "visualization", "VisualizationCellData" to mapOf("variableName" to "df", "vegaSpec" to spec)))
    val vis = """{"cell_type": "code", "metadata": $meta, "source": "", "outputs": [], "execution_count": null}"""
    Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [$code${if (visualization) ",$vis" else ""}], "metadata": {"kernelspec": {"language": "python"}}, "nbformat": 4, "nbformat_minor": 5}""")
  }

  /**
   * By default the body just calls run. The data wrangler check passes its own body to inspect and
   * undo inside the same session.
   */
  private fun run(vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
    return runIde(dir, *args, body = body)
  }

  private fun cell(i: Int): JsonNode = json.readTree(dir.resolve("nb.ipynb").toFile()).get("cells").get(i)
  private fun visMeta(i: Int): JsonNode = cell(i).get("metadata").get("VisualizationCellData")

  @Test
  fun `insert writes the DataFrame of the cells above into the new cell`() {
    notebook(visualization = false)
    // Without the registry flag, the insert action is reported as hidden.
    assertTrue(run("action", "NotebookInsertVisualizationCellAction", "nb.ipynb", "--cell", "0").contains("(hidden)"))
    // With the flag on and cell 0 run, the new cell below picks up df from the cells above.
    run("action", "NotebookInsertVisualizationCellAction", "nb.ipynb", "--cell", "0", "--run", "--registry", "dataspell.visualization.cell.enabled=true")
    assertEquals("visualization", cell(1).get("metadata").get("jupyter_cell_type").asText())
    assertEquals("df", visMeta(1).get("variableName").asText())
  }

  @Test
  fun `run fetches the frame into the spec and saves the HTML output, the popup's unknown frame fails`() {
    notebook()
    val out = run("run", "nb.ipynb")
    assertTrue(out.contains("cell 1: FinishedSuccessfully"), out)
    val saved = json.readTree(visMeta(1).get("vegaSpec").asText())
    // The saved spec gets the frame's rows in order under data.values.
    assertEquals(listOf("Oslo", "Rome"), saved.get("data").get("values").map { it.get("city").asText() })
    // The HTML output is stored as an array of strings, which are joined before looking for
    // vega-embed.
    assertTrue(cell(1).get("outputs").get(0).get("data").get("text/html").joinToString("") { it.asText() }.contains("vega-embed"))
    // The toolbar button "DataFrame: df" is pressed and "nothing" is chosen as the frame.
    run("open", "nb.ipynb", "--cell", "1", "--then", "DataFrame: df", "--input", "nothing")
    // The kernel has no variable named "nothing", so the next run fails with a NameError.
    assertTrue(run("run", "nb.ipynb").contains("cell 1: Failed\n  failed: NameError: name 'nothing' is not defined"))
  }

  @Test
  fun `open shows the cell toolbar and the output component`() {
    notebook()
    // The cell is run first so it has an output to render.
    run("run", "nb.ipynb")
    val png = dir.resolve("nb.png")
    // Opens cell 1, presses Export to SVG with out.svg as the file, and renders the editor to a
    // PNG.
    val out = run("open", "nb.ipynb", "--cell", "1", "--then", "Export to SVG", "--input", "out.svg", "--png", png.toString())
    // The toolbar shows the frame button and the chart editor button, and the plot is a bar chart.
    assertTrue(out.contains("[DataFrame: df]") && out.contains("[Open in Chart Editor]") && out.contains("plot: bar"), out)
    assertTrue(Files.size(png) > 0 && Files.readString(dir.resolve("out.svg")).contains("<svg"), out)
  }

  @Test
  fun `the chart editor opens on the cell's frame and replace writes the cell`() {
    notebook()
    // The chart editor opens on cell 1 with its flag on. It copies the Vega JSON and then replaces
    // the visualization.
    val out = run("action", "ChartEditorVisualizationCellAction", "nb.ipynb", "--cell", "1", "--run", "--registry", "dataspell.chart.editor.enabled=true",
                  "--then", "CopyVegaJsonAction", "--then", "Replace Visualization")
    // The copied JSON includes the data rows.
    assertTrue(out.contains("editor opened: df: nb") && out.contains("\"city\": \"Rome\""), out)
    // The replacement saves the plot name and the column names into the cell's metadata.
    assertEquals("BAR", visMeta(1).get("plotName").asText())
    assertEquals(setOf("city", "sales"), visMeta(1).get("columnsNames").map { it.asText() }.toSet())
    assertTrue(cell(1).get("outputs").get(0).get("data").has("text/html"))
  }

  @Test
  fun `export to SVG, the AI action hidden, and the notebook HTML export`() {
    notebook()
    run("run", "nb.ipynb")
    // Exports cell 1 to cell.svg, then asks for the AI action, which is reported as hidden.
    val out = run("action", "ExportVisualizationCellToSvgAction", "nb.ipynb", "--cell", "1", "--input", "cell.svg", "--then", "VisualizationCellAiAction")
    assertTrue(Files.readString(dir.resolve("cell.svg")).contains("<svg"), out)
    assertTrue(out.contains("action VisualizationCellAiAction: Ask AI (hidden)"), out)
    // The export mode writes nb.html beside the notebook.
    run("export", "nb.ipynb")
    val html = Files.readString(dir.resolve("nb.html"))
    assertTrue(html.contains("Visualization for DataFrame <strong>df</strong>") && html.contains("<svg width=\"720px\""), html)
  }

  @Test
  fun `data wrangler cells are exported, run with generated code, opened and converted to code`() {
    notebook(visualization = false)
    // Opens the wrangler on cell 0, picks frame df, and adds a fillna step and then a descending
    // sort.
    run("dataWrangler", "nb.ipynb", "--cell", "0", "--input", "df", "--input", "fillna column=sales value=0", "--input", "sort columns=sales ascending=false")
    // The export action adds a data_wrangler cell at index 1.
    run("action", "DataWranglerJupyterDWCellExport", "nb.ipynb")
    assertEquals("data_wrangler", cell(1).get("metadata").get("jupyter_cell_type").asText())
    val out = run("run", "nb.ipynb")
    assertTrue(out.contains("cell 1: FinishedSuccessfully"), out)
    // After the run, the saved column types are object for city and int64 for sales.
    assertEquals("[\"O\",\"int64\"]", cell(1).get("metadata").get("data_wrangler").get("tableInfo").get("columnTypes").toString())
    // The generated code copies df, applies each step in the order given, and ends with df_out so
    // the result is shown.
    assertEquals("df_out = df.copy()\ndf_out['sales'] = df_out['sales'].fillna(0)\ndf_out = df_out.sort_values(by=['sales'], ascending=False)\ndf_out",
                 cell(1).get("source").joinToString("") { it.asText() })
    assertTrue(run("open", "nb.ipynb", "--cell", "1").contains("[Convert to Code]"))
    assertTrue(run("dataWrangler", "nb.ipynb", "--cell", "1").contains("Data Wrangler opened on df of nb.ipynb"))
    var converted: JupyterCellType? = null
    // The body runs the conversion, records the in-memory cell type, then undoes it in the same
    // session. So the saved file still shows data_wrangler.
    run("action", "JupyterDataWranglerConvertToCodeAction", "nb.ipynb", "--cell", "1") { ide ->
      ide.run()
      converted = ide.editors.values.single().notebook.getCell(1).cellType
      UndoManager.getInstance(ide.project).undo()
    }
    assertEquals(JupyterCellType.CODE, converted)
    assertEquals("data_wrangler", cell(1).get("metadata").get("jupyter_cell_type").asText())
    // Converting again without undo removes jupyter_cell_type and keeps the generated code as the
    // cell's source.
    run("action", "JupyterDataWranglerConvertToCodeAction", "nb.ipynb", "--cell", "1")
    assertFalse(cell(1).get("metadata").has("jupyter_cell_type"))
    assertTrue(cell(1).get("source").joinToString("") { it.asText() }.startsWith("df_out = df.copy()"))
  }
}
