/*
 * Checks the rules behind SQL and data-input cells with JUnit 5. It covers how SQL metadata is
 * stored on a cell and how JupyterDataFrameSplitter cuts query rows into CSV chunks that become
 * pandas code. It also covers which pandas reader each file drop handler writes, how a DataFrame
 * variable name is suggested, and how findDataFrameInPreviousCells chooses a frame. Each test
 * works on its own data, and the only state the tests share is the temporary directory field. The
 * drop handler and finder tests write real files into that directory before calling the code under
 * test.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.database.Dbms
import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvFormats
import com.intellij.database.csv.CsvFormatter
import com.intellij.database.csv.CsvRecordFormat
import com.intellij.database.datagrid.DataColumn
import com.intellij.database.datagrid.DataRow
import com.intellij.database.extractors.DbObjectFormatter
import com.intellij.database.extractors.FormatBasedExtractor
import com.intellij.dataspell.jupyter.customCells.data.input.JupyterCsvDropHandler
import com.intellij.dataspell.jupyter.customCells.data.input.JupyterJsonDropHandler
import com.intellij.dataspell.jupyter.customCells.data.input.JupyterParquetDropHandler
import com.intellij.dataspell.jupyter.customCells.data.input.JupyterXlsDropHandler
import com.intellij.dataspell.jupyter.customCells.data.input.JupyterXmlDropHandler
import com.intellij.dataspell.jupyter.customCells.data.input.PythonDataframeVariableNameSuggester
import com.intellij.dataspell.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadata
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterDataFrameSplitter
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.standin.Options
import com.intellij.standin.StandInIde
import com.intellij.standin.runCells
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/** The rules the SQL and data-input cells rest on. */
class SqlCellsRulesTest {
  /**
   * JUnit fills this with a new empty directory for each test. Dropped files, the CSV with its
   * saved format and the notebook are all written here, so file names only have to be unique
   * within one test.
   */
  @TempDir lateinit var dir: Path

  @Test
  fun `SQL cell metadata is kept as snake_case JSON without nulls, and setting null removes it`() {
    val cell = JupyterCell.create(JupyterCellType.SQL, "SELECT 1")
    // Only the variable name is given, so the other field stays null and must not appear in the
    // stored JSON.
    cell.sqlMetadata = SqlCellMetadata(variableName = "df")
    // The raw node under the "SqlCellData" key is compared as a string, which pins both the
    // snake_case key name and the dropping of null fields.
    assertEquals("""{"python_variable_name":"df"}""", cell.getMetadata("SqlCellData").toString())
    cell.sqlMetadata = SqlCellMetadata("shop", "df")
    // A round trip through the JSON with both fields set has to give back an equal data class
    // value.
    assertEquals(SqlCellMetadata("shop", "df"), cell.sqlMetadata)
    // Assigning null removes the key from the cell's metadata rather than storing a JSON null, as
    // the next assertion shows.
    cell.sqlMetadata = null
    assertNull(cell.getMetadata("SqlCellData"))
  }

  /** The CSV text of each chunk and its table and part numbers. */
  private fun chunks(splitter: JupyterDataFrameSplitter, last: Boolean) = splitter.makeChunks(last).map { chunk ->
    val code = chunk.generateCode("df")
    // The generated code carries the CSV as a base64 literal inside b64decode('...'). The regex
    // takes the first such literal and decodes it. When a chunk has no code, the text is null. If
    // code lacks that call, the !! fails the test.
    val text = code?.let { String(Base64.getDecoder().decode(Regex("b64decode\\('([^']*)'").find(it)!!.groupValues[1])) }
    // The third element says whether the chunk's code starts by assigning df from read_csv. The
    // test below expects true only for part 0 of a table and false for later parts.
    Triple(chunk.partNumber.tableNo to chunk.partNumber.partNo, text, code?.startsWith("df = __import__('pandas').read_csv"))
  }

  @Test
  fun `the splitter cuts rows into CSV chunks with a header, about the threshold in size, at least one row each`() {
    // The extractor writes CSV with the column names as the first row and formats values as SQLite
    // would.
    val extractor = FormatBasedExtractor(CsvFormatter.setFirstRowIsHeader(CsvFormats.CSV_FORMAT.getValue(), true), DbObjectFormatter(Dbms.SQLITE))
    // With a 20-byte threshold, the header plus the first row ("id,name\n1,Ann\n") is 14 bytes.
    // The second row adds 13 more, so together they would make 27 bytes, past the threshold. The
    // assertions below expect one row per chunk.
    val splitter = JupyterDataFrameSplitter(minRowsPerChunk = 1, thresholdByteSize = 20, extractor = extractor)
    splitter.setColumns(arrayOf(DataColumn("id", 0, "INTEGER"), DataColumn("name", 1, "TEXT")))
    // The rows cover a plain string, a value that needs quoting because it holds a comma and
    // quotes (the quotes are doubled in the output), and a null.
    splitter.addRows(listOf(DataRow(listOf(1, "Ann")), DataRow(listOf(2, "a, \"b\"")), DataRow(listOf(3, null))))
    // Without last, only two of the three rows come out as parts 0 and 1 of table 0. The third row
    // is held back.
    assertEquals(listOf(Triple(0 to 0, "id,name\n1,Ann\n", true), Triple(0 to 1, "id,name\n2,\"a, \"\"b\"\"\"\n", false)), chunks(splitter, false))
    // The final call flushes the held row as part 2, and the null becomes an empty field after the
    // comma.
    assertEquals(listOf(Triple(0 to 2, "id,name\n3,\n", false)), chunks(splitter, true))
    // New columns start table 1, and part numbering starts again at 0.
    splitter.setColumns(arrayOf(DataColumn("n", 0, "INTEGER")))
    // With no rows, the last call still yields one chunk, but its generateCode returns null, so
    // both the text and the read_csv flag are null.
    assertEquals(listOf(Triple(1 to 0, null, null)), chunks(splitter, true))
  }

  /**
   * Writes the file (empty unless content is given) and calls the handler with no project, no
   * variable name and a notebook in the same directory. Only line index 1 of the generated code is
   * returned, the reader assignment the tests compare.
   */
  private fun dropped(handler: com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler, file: String, content: String = ""): String {
    Files.writeString(dir.resolve(file), content)
    return handler.generateCellCode(TableDataFileDropHandlerContext(null, dir.resolve(file), dir.resolve("nb.ipynb"), null)).lines()[1]
  }

  @Test
  fun `each dropped file kind gets its pandas reader`() {
    // The variable name comes from the file name with the space turned into an underscore.
    // Tab-separated content gives sep='\t', and the path stays relative because the notebook sits
    // in the same directory.
    assertEquals("my_data = pd.read_csv('my data.csv', sep='\\t')", dropped(JupyterCsvDropHandler(), "my data.csv", "a\tb\n1\t2\n"))
    // Content with no separator at all gives a plain read_csv call with no sep argument.
    assertEquals("x = pd.read_csv('x.csv')", dropped(JupyterCsvDropHandler(), "x.csv", "plain\n"))
    assertEquals("j = pd.read_json('j.json')", dropped(JupyterJsonDropHandler(), "j.json"))
    assertEquals("p = pd.read_parquet('p.parquet')", dropped(JupyterParquetDropHandler(), "p.parquet"))
    // The Excel reader line is expected with index_col=0 and header=None.
    assertEquals("s = pd.read_excel('s.xlsx', index_col=0, header=None)", dropped(JupyterXlsDropHandler(), "s.xlsx"))
    assertEquals("m = pd.read_xml('m.xml')", dropped(JupyterXmlDropHandler(), "m.xml"))
  }

  @Test
  fun `the read_csv arguments follow the CSV format`() {
    // The record format uses NULL as the null text, single quotes doubled for escaping, '|'
    // between values and CRLF between records. Each of these shows up as a read_csv argument in
    // the expected line.
    val record = CsvRecordFormat("", "", "NULL", listOf(CsvRecordFormat.Quotes("'", "'", "''", "''")), CsvRecordFormat.QuotationPolicy.AS_NEEDED, "|", "\r\n", false)
    // Unlike the earlier drop checks, a real project is passed here, so the handler can look up
    // the format saved for the file.
    val project = StandInIde(dir, Options(listOf(dir.toString()))).project
    Files.writeString(dir.resolve("f.csv"), "a|b\r\n")
    // findFileByPath cannot return null here because the file was written just above.
    com.intellij.database.csv.CsvFormatResolver.saveCsvFormatAndUpdateEditor(project, CsvFormat(record, null, false),
                                                                                com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(dir.resolve("f.csv").toString())!!)
    // With no notebook path, the path stays absolute in the expected code. Because the name
    // "frame" is given, it is used as is.
    val code = JupyterCsvDropHandler().generateCellCode(TableDataFileDropHandlerContext(project, dir.resolve("f.csv"), null, "frame"))
    assertEquals("frame = pd.read_csv('${dir.resolve("f.csv")}', sep='|', lineterminator='\\r\\n', header=None, na_values=['NULL'], quotechar='\\'')",
                 code.lines()[1])
  }

  @Test
  fun `the name suggester turns spaces and hyphens into underscores and tells Python identifiers`() {
    // Both the space and the hyphen become underscores: "sales data-2" gives sales_data_2.
    assertEquals("sales_data_2", PythonDataframeVariableNameSuggester.suggestVariableName("sales data-2"))
    // "2020 sales" would start with a digit, which is not a Python identifier, so the fallback
    // "df" is used.
    assertEquals("df", PythonDataframeVariableNameSuggester.createDataframeName(null, "2020 sales"))
    // A Python keyword is refused in the same way and also falls back to "df".
    assertEquals("df", PythonDataframeVariableNameSuggester.createDataframeName(null, "class"))
  }

  @Test
  fun `the DataFrame finder looks at the three cells above, nearest first, then takes the kernel's first DataFrame`() {
    // Each helper builds an nbformat cell whose metadata holds the custom cell type under
    // jupyter_cell_type and the variable name under that type's own key.
    fun cell(type: String, meta: String) = """{"cell_type": "code", "source": "", "outputs": [], "metadata": {"jupyter_cell_type": "$type", $meta}}"""
    val sql = { v: String -> cell("sql", """"SqlCellData": {"python_variable_name": "$v"}""") }
    val input = { v: String -> cell("data_input", """"DataInputCellData": {"python_variable_name": "$v"}""") }
    val code = { s: String -> """{"cell_type": "code", "source": "$s", "outputs": [], "metadata": {}}""" }
    // In ordinal order the cells are: 0 is code creating kernel_df, 1 is SQL "far", 2 is data
    // input "near", 3 is SQL "nearest", 4 to 6 are plain code, and 7 is empty.
    Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [${listOf(code("import pandas as pd; kernel_df = pd.DataFrame()"), sql("far"), input("near"),
      sql("nearest"), code("x = 1"), code("y = 2"), code("z = 3"), code("")).joinToString(",")}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    val ide = StandInIde(dir, Options(listOf(dir.toString())))
    try {
      val editor = ide.editors.getValue(ide.open("nb.ipynb"))
      val intervals = NotebookCellLines.get(editor.editor).intervals
      // find asks for a frame starting above the cell interval with the given ordinal.
      val find = { ordinal: Int -> runBlocking { editor.editor.findDataFrameInPreviousCells(intervals[ordinal]) } }
      // From cell 4 the cells above are 3, 2 and 1, and the nearest one, cell 3, wins.
      assertEquals("nearest", find(4))
      // From cell 3 the data-input cell 2 is nearest, so input cells count as well as SQL cells.
      assertEquals("near", find(3))
      // From cell 6 the window is cells 5, 4 and 3, so cell 3 is still within the three cells
      // searched.
      assertEquals("nearest", find(6))
      // From cell 7 the window is cells 6, 5 and 4, all plain code, and no kernel frame exists
      // yet, so the result is null.
      assertNull(find(7))
      // Running cell 0 defines kernel_df in the kernel, so the fallback now has a DataFrame to
      // return for cell 7.
      ide.runCells(editor, intervals.take(1))
      assertEquals("kernel_df", find(7))
    } finally { ide.exit() }
  }
}
