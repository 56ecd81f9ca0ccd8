/*
 * Checks the rules under the notebook visualization and data wrangler cells. It covers how
 * visualization metadata is stored on a cell and how plot-spec JSON converts to Kotlin maps and
 * back. It also covers how a DataFrame is summarised per column, how table rows are fetched in
 * chunks that shrink when the executor refuses them, and how column types and pandas code are
 * derived for the wrangler. Each test builds its inputs in memory. The chunk test fakes the
 * command executor with a lambda that reads the requested slice out of the generated code.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.dataWrangler.jupyterPython.serialisation.SerializableTransformationStep
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterDataWranglerCellMetadata
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterTableInfo
import com.intellij.dataspell.jupyter.customCells.dataWrangler.computeSource
import com.intellij.dataspell.jupyter.customCells.dataWrangler.extractColumnInformation
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.LetsPlotGridModelUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.PlotSpecsUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.loadAllRowsInChunks
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.utils.exceptions.DSTableRateExceededException
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The rules the visualization and data wrangler jobs rest on. */
class VisualizationRulesTest {
  @Test
  fun `metadata JSON round trip keeps plot name and columns and leaves out nulls`() {
    // An empty visualization cell; its metadata lives under the cell metadata key
    // VisualizationCellData, which is read back raw below.
    val cell = JupyterCell.create(JupyterCustomCellTypes.VISUALIZATION, "")
    val meta = VisualizationCellMetadata("{}", "df", "BAR", setOf("a", "b"))
    cell.setVisualizationMetadata(meta)
    // Full round trip: every field set, including the column set, must come back equal.
    assertEquals(meta, cell.getVisualizationMetadata())
    // Only the variable name is set; the expected JSON shows null fields omitted while the empty
    // column set is still written as [].
    cell.setVisualizationMetadata(VisualizationCellMetadata(variableName = "df"))
    assertEquals("""{"variableName":"df","columnsNames":[]}""", cell.getMetadata("VisualizationCellData").toString())
    // Setting null removes the key altogether rather than storing an empty object.
    cell.setVisualizationMetadata(null)
    assertNull(cell.getMetadata("VisualizationCellData"))
    // On a data wrangler cell the getter returns null even right after the setter ran with full
    // metadata.
    assertNull(JupyterCell.create(JupyterCustomCellTypes.DATA_WRANGLER, "").also { it.setVisualizationMetadata(meta) }.getVisualizationMetadata())
  }

  @Test
  fun `JSON to map keeps nulls and order and reads numbers as doubles`() {
    // Keys come back in document order (z before a), and a JSON null stays as a map entry.
    val map = PlotSpecsUtil.convertJsonObject(PlotSpecsUtil.parseJsonString("""{"z": null, "a": 1, "b": [true, "x"], "c": {"d": 2.5}}"""))
    assertEquals(listOf("z", "a", "b", "c"), map.keys.toList())
    // The integer 1 is read as 1.0; arrays become lists and nested objects become nested maps.
    assertEquals(mapOf("z" to null, "a" to 1.0, "b" to listOf(true, "x"), "c" to mapOf("d" to 2.5)), map)
    // The converted map accepts new keys, and a key added later is written after the parsed ones.
    map["data"] = "writable"
    assertEquals("""{"z":null,"a":1.0,"b":[true,"x"],"c":{"d":2.5},"data":"writable"}""", PlotSpecsUtil.dumpToJson(map).toString())
    // A value of a type the writer does not handle, here a bare Any, fails with AssertionError
    // rather than being stringified.
    assertThrows(AssertionError::class.java) { PlotSpecsUtil.dumpToJson(mapOf("x" to Any())) }
  }

  @Test
  fun `DataFrame statistics by column kind`() {
    // Four rows: n holds a NaN, s holds a null, e holds only nulls, and the last column has a
    // blank name.
    val frame = DataFrame(listOf(
      Column("n", listOf(1.0, 3.0, Double.NaN, 3.0), true),
      Column("s", listOf("a", "b", "a", null), false),
      Column("e", listOf(null, null, null, null), true),
      Column(" ", listOf(1, 2, 3, 4), true)))
    val description = LetsPlotGridModelUtil.describeDataFrame(frame)
    // shape counts the blank-named column too, giving four columns although only three are
    // described below.
    assertEquals(mapOf("rows" to 4, "columns" to 4), description["shape"])
    @Suppress("UNCHECKED_CAST") val columns = (description["columns"] as List<Map<String, Any?>>).associateBy { it["name"] }
    assertEquals(setOf("n", "s", "e"), columns.keys)
    assertEquals("numeric", columns["n"]!!["kind"])
    // For n the NaN counts as null, leaving 1, 3 and 3: min 1, max 3, sum 7, mean 7 / 3 and two
    // unique values.
    assertEquals(mapOf("nullCount" to 1, "min" to 1.0, "max" to 3.0, "mean" to 7.0 / 3, "sum" to 7.0, "uniqueCount" to 2), columns["n"]!!["statistics"])
    // Text columns get no min or max; mostCommon maps each value to its count, a twice and b once.
    assertEquals(mapOf("nullCount" to 1, "uniqueCount" to 2, "mostCommon" to mapOf("a" to 2, "b" to 1)), columns["s"]!!["statistics"])
    assertEquals("unknown", columns["e"]!!["kind"])
    // A column with no values is kind unknown and carries only its null count of 4.
    assertEquals(mapOf("nullCount" to 4), columns["e"]!!["statistics"])
    // One column mixing an Int, a numeric string and a null, built with the same third Column
    // argument as n.
    val mixed = LetsPlotGridModelUtil.describeDataFrame(DataFrame(listOf(Column("x", listOf(2, "4", null), true))))
    @Suppress("UNCHECKED_CAST") val x = (mixed["columns"] as List<Map<String, Any?>>).single()
    assertEquals("discrete", x["kind"]) // a null in a numerical column makes it discrete
  }

  @Test
  fun `rows load in chunks and a refused chunk is halved`() {
    val asked = mutableListOf<Pair<Int, Int>>()
    // Fake executor: it reads the requested slice bounds from the generated code, records them and
    // refuses any span wider than 20 000 rows. Otherwise it returns an HTML table body whose rows
    // carry the index in th and in the first td.
    val executor = DSTableCommandExecutor { code ->
      val (from, to) = Regex("SLICE', (\\d+), (\\d+)").find(code)!!.destructured
      asked.add(from.toInt() to to.toInt())
      if (to.toInt() - from.toInt() > 20_000) throw DSTableRateExceededException("too large")
      "<tbody>" + (from.toInt() until to.toInt()).joinToString("") { "<tr><th>$it</th><td>$it</td><td>x</td></tr>" } + "</tbody>"
    }
    val data = runBlocking { loadAllRowsInChunks(PyTableDataAbstractProvider(), executor, "df", 60_000, 2) }
    // Trace: 0 to 50 000 is refused, and so is its half, 0 to 25 000; 0 to 12 500 passes. The
    // loader keeps the 12 500 step for 12 500 to 25 000, 25 000 to 37 500 and 37 500 to 50 000,
    // then clips the last chunk at the row count, 50 000 to 60 000.
    assertEquals(listOf(0 to 50_000, 0 to 25_000, 0 to 12_500, 12_500 to 25_000, 25_000 to 37_500, 37_500 to 50_000, 50_000 to 60_000), asked)
    // Every row arrives once and in order: the first data column holds the row numbers as strings.
    assertEquals((0 until 60_000).map { "$it" }, data.cols!![0])
    // An executor that refuses every request: the halving ends and the refusal reaches the caller
    // instead of looping.
    val refused = DSTableCommandExecutor { throw DSTableRateExceededException("no") }
    assertThrows(DSTableRateExceededException::class.java) { runBlocking { loadAllRowsInChunks(PyTableDataAbstractProvider(), refused, "df", 10, 1) } }
  }

  @Test
  fun `dtypes are parsed from the debugger value and code is generated from the steps`() {
    // Frame accessor that returns an empty string for any code; the values below carry their text
    // directly.
    val frame = object : PyFrameAccessor { override fun evaluateSilently(code: String) = "" }
    val children = XValueChildrenList().apply {
      add("shape", PyDebugValue("shape", "str", "(3, 3)", frame))
      // The dtypes text is a list of (name, dtype) pairs as Python prints it.
      add("dtypes", PyDebugValue("dtypes", "str", "[('age', dtype('int64')), ('first name', dtype('O')), ('city', dtype('O'))]", frame))
    }
    // Parsing yields age and city with their dtype codes; the pair whose name contains a space,
    // first name, is absent from the result.
    assertEquals(listOf("age" to "int64", "city" to "O"), children.extractColumnInformation())
    // Wrangler state: no first argument, source variable df and output variable df_out. It has
    // three steps applied in order, and table info listing the dtypes with the column names in the
    // same positions.
    val metadata = JupyterDataWranglerCellMetadata(null, "df", "df_out",
      listOf(SerializableTransformationStep("fillna", mapOf("column" to "age", "value" to "0")),
             SerializableTransformationStep("fillna", mapOf("column" to "city", "value" to "?")),
             SerializableTransformationStep("drop", mapOf("columns" to "city"))),
      JupyterTableInfo(listOf("int64", "O"), listOf("age", "city")))
    // The generated code copies the source first so df itself is not changed, then writes one line
    // per step in step order. It ends with df_out alone so the cell displays it. The fill values
    // come out as 0 for the int64 column and as the quoted '?' for the O column.
    assertEquals("df_out = df.copy()\ndf_out['age'] = df_out['age'].fillna(0)\ndf_out['city'] = df_out['city'].fillna('?')\n" +
                 "df_out = df_out.drop(columns=['city'])\ndf_out", runBlocking { metadata.computeSource() })
    // Without table info the source is empty, even though the steps are still present.
    assertEquals("", runBlocking { metadata.copy(tableInfo = null).computeSource() })
  }
}
