/*
 * Runs the SQL and data-input cells end to end through runIde: loading and saving %%sql cells,
 * running them against a SQLite data source or duckdb, interrupting a run, the cell toolbar,
 * conversion to SQL, CSV drops and name resolution. Each test builds a notebook from cell maps
 * with notebook, creates the database with database when it needs one, and then reads the printed
 * output or the saved notebook through savedCells. The metadata keys SqlCellData and
 * DataInputTableData carry the data source and the target variable that the runs rely on.
 */
package com.intellij.dataspell.jupyter.customCells

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.standin.StandInIde
import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The jobs of the SQL and data-input cells, run through the stand-in IDE as plugin.xml registers them. */
class SqlCellsJobsTest {
  @TempDir lateinit var dir: Path
  private val mapper = jacksonObjectMapper()

  /**
   * Each cell starts with empty metadata and outputs, which the given map then overrides. The
   * kernelspec language python is what lets the SQL cell action show.
   */
  private fun notebook(vararg cells: Map<String, Any>, name: String = "nb.ipynb") {
    val json = mapOf("cells" to cells.map { mapOf("metadata" to emptyMap<String, Any>(), "outputs" to emptyList<Any>()) + it },
                     "metadata" to mapOf("kernelspec" to mapOf("language" to "python")), "nbformat" to 4, "nbformat_minor" to 5)
    Files.writeString(dir.resolve(name), mapper.writeValueAsString(json))
  }

  /**
   * The metadata passed here replaces the empty default in notebook, because later map entries
   * win.
   */
  private fun code(source: String, metadata: Map<String, Any> = emptyMap()) = mapOf("cell_type" to "code", "source" to source, "metadata" to metadata)

  private fun dataInput(metadata: Map<String, Any>) =
    code("", mapOf("jupyter_cell_type" to "data_input") + metadata)

  private fun table(name: String, variable: String) =
    dataInput(mapOf("DataInputTableData" to mapOf("data_source_id" to "shop", "table_path" to "schema:main/table:$name", "python_variable_name" to variable)))

  /**
   * The source gets the %%sql magic line, and data_source_name is left out entirely when
   * dataSource is null, which is the duckdb case.
   */
  private fun sql(source: String, dataSource: String?, variable: String) =
    code("%%sql\n$source", mapOf("SqlCellData" to listOfNotNull(dataSource?.let { "data_source_name" to it }, "python_variable_name" to variable).toMap()))

  /** A SQLite file in the project, listed as data source "shop". */
  private fun database(vararg statements: String) {
    // Runs each statement on a new SQLite file; use closes the connection before the IDE reads the
    // file.
    java.sql.DriverManager.getConnection("jdbc:sqlite:${dir.resolve("shop.db")}").use { c -> statements.forEach { c.createStatement().execute(it) } }
    Files.createDirectories(dir.resolve(".idea"))
    // The listing maps the name shop to a JDBC URL relative to the project.
    Files.writeString(dir.resolve(".idea/dataSources.txt"), "shop=jdbc:sqlite:shop.db\n")
  }

  /**
   * The default body only runs the IDE, and tests pass their own body to open files or change
   * state first.
   */
  private fun run(vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
    return runIde(dir, *args, body = body)
  }

  private fun savedCells() = mapper.readTree(dir.resolve("nb.ipynb").toFile()).get("cells")

  @Test
  fun `a %%sql code cell loads as an SQL cell and is saved back with the magic`() {
    // Cell 2 is %%sql but already carries DataInputTableData, so it stays a code cell; cell 3 has
    // text after the magic and is saved back unchanged.
    notebook(code("%%sql\nSELECT 1"), code("x = 1"), code("%%sql\nSELECT 2", mapOf("DataInputTableData" to emptyMap<String, Any>())), code("%%sql sqlite://\nSELECT 3"))
    // Marking the editor modified makes the notebook get saved back.
    val out = run { ide -> ide.open("nb.ipynb"); ide.editors.values.single().modified = true }
    assertTrue(out.contains("cell 0: SQL: SELECT 1") && out.contains("cell 1: CODE: x = 1") && out.contains("cell 2: CODE: %%sql"), out)
    val saved = savedCells()
    assertEquals("code", saved[0].get("cell_type").asText())
    // The SQL cell is saved as a code cell, with the magic line put back in front of the query.
    assertEquals("%%sql\nSELECT 1", saved[0].get("source").joinToString("") { it.asText() })
    assertEquals("%%sql sqlite://\nSELECT 3", saved[3].get("source").joinToString("") { it.asText() })
  }

  @Test
  fun `an SQL cell on a SQLite data source fills a pandas DataFrame, query errors and missing data sources raise in the kernel`() {
    database("create table people(id integer, name text)", "insert into people values (1, 'Ann'), (2, 'Bob, Jr.')")
    notebook(sql("SELECT * FROM people", "shop", "people"), code("print(type(people).__name__, len(people))"),
             sql("SELECT * FROM missing", "shop", "bad"), sql("SELECT 1", "gone", "x"))
    val out = run("run", "nb.ipynb")
    // The name containing a comma shows that each value stays whole in the frame.
    assertTrue(out.contains("cell 0: FinishedSuccessfully\n  result:    id      name\n    0   1       Ann\n    1   2  Bob, Jr."), out)
    assertTrue(out.contains("cell 1: FinishedSuccessfully\n  stdout: DataFrame 2"), out)
    assertTrue(out.contains("cell 2: Failed\n  error: Exception: [SQLITE_ERROR]") && out.contains("no such table: missing"), out)
    // A data source name missing from the listing fails inside the kernel.
    assertTrue(out.contains("cell 3: Failed\n  error: Exception: Data source 'gone' is not found"), out)
    // Installing packages is refused here, so the notice lists both packages.
    assertTrue(out.contains("notification: packages can't be installed into /usr/bin/python3 here: pandas, duckdb"), out)
    assertEquals("execute_result", savedCells()[0].get("outputs")[0].get("output_type").asText())
  }

  @Test
  fun `an SQL cell without a data source runs its duckdb code in the kernel`() {
    notebook(sql("SELECT 42 AS answer", null, "df"))
    val out = run("run", "nb.ipynb")
    assertTrue(out.contains("usage: ds.sql.cell sql.cell.run {task_type=JupyterDataFrameSqlTaskData}"), out)
    assertTrue(out.contains("cell 0: Failed\n  error: ModuleNotFoundError: No module named 'duckdb'"), out)
  }

  @Test
  fun `an interrupted SQL cell leaves no variable and no output`() {
    database()
    // A recursive count up to 400 million keeps the cell busy long enough for the interrupt after
    // 3000.
    notebook(sql("WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c LIMIT 400000000) SELECT count(*) AS n FROM c", "shop", "n"),
             code("'n' in globals()"))
    val out = run("run", "nb.ipynb", "--interrupt-after", "3000")
    // The cancelled query's log line may come between the two cells' lines.
    assertTrue(out.contains("interrupting the running cell") && out.contains("cell 0: FinishedSuccessfully\n") && out.contains("cell 1: FinishedSuccessfully\n  result: False"), out)
  }

  @Test
  fun `the insert SQL cell action adds a sql cell below the selected one, only when SQL cells are on in a Python notebook`() {
    notebook(code("x = 1"), code("y = 2"))
    // --cell 0 selects the first cell, so the new cell goes between x = 1 and y = 2.
    val out = run("action", "JupyterAddSQLCellAction", "nb.ipynb", "--cell", "0")
    assertTrue(out.contains("action JupyterAddSQLCellAction: SQL (enabled)"), out)
    // The new cell's source is only the magic line and its newline.
    assertEquals(listOf("x = 1", "%%sql\n", "y = 2"), savedCells().map { c -> c.get("source").joinToString("") { it.asText() } })
    assertTrue(run("action", "JupyterAddSQLCellAction", "nb.ipynb", "--registry", "dataspell.sql.cell.enabled=false").contains("(hidden)"))
    // Switching the kernelspec language to r hides the action.
    Files.writeString(dir.resolve("nb.ipynb"), Files.readString(dir.resolve("nb.ipynb")).replace("\"python\"", "\"r\""))
    assertTrue(run("action", "JupyterAddSQLCellAction", "nb.ipynb").contains("(hidden)"))
  }

  @Test
  fun `the SQL cell toolbar picks a data source and a valid variable name`() {
    database()
    notebook(sql("SELECT 1", null, "q"))
    val picked = run("open", "nb.ipynb", "--cell", "0", "--press", "DataFrame", "--input", "shop")
    // With no data source set, the toolbar shows DataFrame; the popup lists it, then the data
    // sources, then an entry for managing them.
    assertTrue(picked.contains("cell 0 toolbar: [DataFrame v] [q]\nclicked: DataFrame\nasked: popup:  [DataFrame | shop | Manage Data Sources...]"), picked)
    assertTrue(picked.contains("cell 0 toolbar: [shop v] [q]") && picked.contains("cell 0: injected language: SQLite"), picked)
    // A name that starts with a digit is rejected.
    assertTrue(run("open", "nb.ipynb", "--cell", "0", "--press", "q", "--input", "2q").contains("error: '2q' is not a valid variable name"))
    run("open", "nb.ipynb", "--cell", "0", "--press", "q", "--input", "sales")
    // Both choices end up in the cell's SqlCellData metadata.
    assertEquals("""{"data_source_name":"shop","python_variable_name":"sales"}""", savedCells()[0].get("metadata").get("SqlCellData").toString())
  }

  @Test
  fun `a data-input table cell selects its table into the kernel and converts to an SQL cell, undoably`() {
    database("create table people(id integer, name text)", "insert into people values (1, 'Ann')")
    // The third cell names a table that does not exist, so the failing path gets run.
    notebook(table("people", "people_df"), code("people_df.shape"), table("nope", "x"))
    val out = run("run", "nb.ipynb")
    assertTrue(out.contains("cell 1: FinishedSuccessfully\n  result: (1, 2)"), out)
    assertTrue(out.contains("cell 2: Failed\n  error: Exception: No table is selected"), out)
    // Converts cell 0 and then undoes the conversion in the same launch.
    val converted = run("convert", "nb.ipynb", "sql", "--cell", "0", "--undo")
    assertTrue(converted.contains("converted cell 0 to SQL by JupyterDataInputToSqlCellConverter\ncell 0: SQL: SELECT \"id\", \"name\" FROM \"main\".\"people\" " +
                                  """{"SqlCellData":{"data_source_name":"shop","python_variable_name":"df_sql"}}"""), converted)
    assertTrue(converted.contains("undone: Change Cell Type\ncell 0: DATA_INPUT:  {\"jupyter_cell_type\":\"data_input\""), converted)
  }

  @Test
  fun `a dropped CSV becomes a pandas cell that reads it with the format chosen in the CSV format dialog`() {
    // The file uses ; as its separator, and its name holds a space and a dash.
    Files.writeString(dir.resolve("sales data-2.csv"), "id;name\n1;Ann\n")
    notebook(dataInput(mapOf("DataInputCellData" to mapOf("file_path" to "sales data-2.csv", "python_variable_name" to "sales"))))
    // The dialog's answer ; is stored as the separator that the run below uses.
    val dialog = run("action", "JupyterDataInputCsvFormatAction", "nb.ipynb", "--cell", "0", "--input", ";")
    assertTrue(dialog.contains("asked: dialog: Data format of sales data-2.csv: value separator"), dialog)
    val ran = run("run", "nb.ipynb")
    assertTrue(ran.contains("cell 0: FinishedSuccessfully\n  result:    id name\n    0   1  Ann"), ran)
    val out = run("drop", "nb.ipynb", "sales data-2.csv", "--run")
    // The dropped file's variable turns the space and the dash into underscores, and the chosen
    // separator is passed as sep.
    assertTrue(out.contains("cell inserted: 1:\n  import pandas as pd\n  sales_data_2 = pd.read_csv('sales data-2.csv', sep=';'"), out)
    assertTrue(out.contains("cell 1: FinishedSuccessfully\n  result:    id name\n    0   1  Ann"), out)
  }

  @Test
  fun `names the kernel or an earlier data-input cell defines are no unresolved references and get their runtime type`() {
    database("create table people(id integer)")
    // people comes from an SQL cell and people_df from a data-input cell, while missing_name is
    // defined nowhere.
    notebook(sql("SELECT * FROM people", "shop", "people"), code("people"), table("people", "people_df"), code("people_df"), code("missing_name"))
    val out = run("open", "nb.ipynb", "--run")
    assertTrue(out.contains("cell 1: type of people: pandas.core.frame.DataFrame"), out)
    // Only the undefined name is flagged.
    assertTrue(out.contains("unresolved reference: cell 4: missing_name") && !out.contains("unresolved reference: cell 1"), out)
    assertTrue(!out.contains("unresolved reference: cell 3"), out)
    assertTrue(out.contains("cell 0: injected language: SQLite\ncell 0: run query intention: not offered"), out)
    // The opened-notebook event counts five cells: three plain code cells, one SQL cell and one
    // import, so the data-input cell is the one counted as the import.
    assertTrue(out.contains("usage: ds.jupyter.custom.cells ds.notebook.opened {version=4, notebook_size=0, cell_count=5, cell_code_count=3, " +
                            "cell_markdown_count=0, cell_sql_count=1, cell_import_count=1"), out)
  }
}
