package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.PlotSpecsUtil
import com.intellij.dataspell.jupyter.customCells.visualization.letsPlot.loadAllRowsInChunks
import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.utils.exceptions.DSTableRateExceededException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The rules the visualization and data wrangler jobs rest on. */
class VisualizationRulesTest {
  @Test
  fun `JSON to map keeps nulls and order and reads numbers as doubles`() {
    val map = PlotSpecsUtil.convertJsonObject(PlotSpecsUtil.parseJsonString("""{"z": null, "a": 1, "b": [true, "x"], "c": {"d": 2.5}}"""))
    assertEquals(listOf("z", "a", "b", "c"), map.keys.toList())
    assertEquals(mapOf("z" to null, "a" to 1.0, "b" to listOf(true, "x"), "c" to mapOf("d" to 2.5)), map)
    map["data"] = "writable"
    assertEquals("""{"z":null,"a":1.0,"b":[true,"x"],"c":{"d":2.5},"data":"writable"}""", PlotSpecsUtil.dumpToJson(map).toString())
    assertThrows(AssertionError::class.java) { PlotSpecsUtil.dumpToJson(mapOf("x" to Any())) }
  }

  @Test
  fun `rows load in chunks and a refused chunk is halved`() {
    val asked = mutableListOf<Pair<Int, Int>>()
    val executor = DSTableCommandExecutor { code ->
      val (from, to) = Regex("SLICE', (\\d+), (\\d+)").find(code)!!.destructured
      asked.add(from.toInt() to to.toInt())
      if (to.toInt() - from.toInt() > 20_000) throw DSTableRateExceededException("too large")
      "<tbody>" + (from.toInt() until to.toInt()).joinToString("") { "<tr><th>$it</th><td>$it</td><td>x</td></tr>" } + "</tbody>"
    }
    val data = runBlocking { loadAllRowsInChunks(PyTableDataAbstractProvider(), executor, "df", 60_000, 2) }
    assertEquals(listOf(0 to 50_000, 0 to 25_000, 0 to 12_500, 12_500 to 25_000, 25_000 to 37_500, 37_500 to 50_000, 50_000 to 60_000), asked)
    assertEquals((0 until 60_000).map { "$it" }, data.cols!![0])
    val refused = DSTableCommandExecutor { throw DSTableRateExceededException("no") }
    assertThrows(DSTableRateExceededException::class.java) { runBlocking { loadAllRowsInChunks(PyTableDataAbstractProvider(), refused, "df", 10, 1) } }
  }
}
