/*
 * Checks the rules behind the chart editor without launching the IDE: parsing and emitting
 * Vega-Lite, column type inference, the default chart picked for a data frame, the plot theme,
 * field escaping and the options pane's write-back. Each test feeds literal specs, maps or columns
 * and compares the results by value. The shared rows hold a date-like string, a nominal key and
 * two numbers, so one data set covers temporal, nominal and quantitative columns.
 */
package com.intellij.dataspell.charteditor

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.dataspell.charteditor.actions.addAxisTitles
import com.intellij.dataspell.charteditor.actions.escapeVegaLiteFieldReferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel

/** The rules the chart editor's jobs rest on: the Vega-Lite converter, type inference, default charts, theme, escaping, options pane. */
class ChartRulesTest {
  /**
   * The dollar sign is written as a template expression, so the JSON gets the schema key and
   * Kotlin does not start a string template.
   */
  private val schema = "\"${'$'}schema\": \"https://vega.github.io/schema/vega-lite/v6.json\""
  private val rows = """[{"d": "2024-01-02", "k": "a", "v": 1.5, "n": 2}, {"d": "2024-01-03", "k": "b", "v": 2, "n": 7}]"""

  @Test
  fun `Vega-Lite specs survive parse and emit, and the parser reads chart types, stacks, order and holes`() {
    val specs = listOf(
      """{$schema, "data": {"values": $rows}, "mark": "bar", "encoding": {"x": {"field": "k", "type": "nominal"}, "y": {"field": "v", "type": "quantitative", "stack": "normalize"}, "color": {"field": "k", "type": "nominal"}}}""",
      """{$schema, "data": {"values": $rows}, "mark": {"type": "arc", "innerRadius": 50.0}, "encoding": {"theta": {"field": "v", "type": "quantitative"}, "color": {"field": "k", "type": "nominal"}, "order": {"field": "n", "sort": "descending"}}}""",
      """{$schema, "data": {"values": $rows}, "mark": "bar", "encoding": {"x": {"field": "v", "type": "quantitative", "bin": true}, "y": {"aggregate": "count", "type": "quantitative"}}}""",
    )
    // Parsing and then emitting must give back the same spec once both sides are in the same
    // canonical form.
    for (spec in specs) assertEquals(vegaLiteCanonical(spec), vegaLiteRoundTripCanonical(spec), spec)
    val (bar, pie, histogram) = specs.map { vegaLiteToChartData(it).entity }
    assertEquals(ChartType.BAR to Stack.normalize, bar.chartType to bar.stack)
    // innerRadius 50 reads as a pie hole of 0.5, the descending sort sets orderDescending, and the
    // order field n is column 3 of d, k, v, n.
    assertEquals(listOf(ChartType.PIE, 0.5, true, 3), listOf(pie.chartType, pie.pieHole, pie.orderDescending, pie.order?.fieldIndex))
    // A quantitative x with bin true and a count y reads as a histogram, even though its mark is
    // bar.
    assertEquals(ChartType.HISTOGRAM, histogram.chartType)
    val heatmap = vegaLiteToChartData("""{"data": {"values": $rows}, "mark": "rect", "encoding": {"x": {"field": "k", "type": "nominal"}, "y": {"field": "d", "type": "ordinal"}}}""")
    // A rect mark over two discrete axes reads as a heatmap.
    assertEquals(ChartType.HEATMAP, heatmap.entity.chartType)
  }

  @Test
  fun `column types are inferred from the values`() {
    val values = listOf(mapOf("n" to 1, "t" to "2024-05-01T10:00:00", "s" to "x", "m" to 1, "e" to null), mapOf("n" to 2.5, "t" to "2024-05-02", "s" to "y", "m" to "z"))
    // n mixes an int and a double and stays quantitative. t mixes a date-time and a date and is
    // temporal. m mixes a number and a string, so it falls back to nominal. e is null in the first
    // row and absent from the second, and it is nominal too.
    assertEquals(listOf(VegaLiteType.QUANTITATIVE, VegaLiteType.TEMPORAL, VegaLiteType.NOMINAL, VegaLiteType.NOMINAL, VegaLiteType.NOMINAL),
                 vegaLiteColumnsFromValues(listOf("n", "t", "s", "m", "e"), values).map { it.type })
  }

  @Test
  fun `a default chart is chosen from the column types of a data frame`() {
    // The pair that toDSChartValues returns is destructured and passed straight to
    // suggestChartData.
    fun suggest(vararg columns: Column<*>) = DataFrame(columns.toList()).toDSChartValues().let { (h, v) -> suggestChartData(h, v) }
    val day = Column("day", listOf("2024-01-01", "2024-01-02"), false)
    val city = Column("city", listOf("Oslo", null), false)
    val sales = Column("sales", listOf(3, 4), true)
    val cost = Column("cost", listOf(1.0, 2.0), true)
    // With city, day and sales in that order, the line chart takes day (index 1) for x and sales
    // (index 2) for y, and leaves the nominal city out of both axes.
    val line = suggest(city, day, sales)
    assertEquals(listOf(ChartType.LINE, listOf(1), listOf(2)), listOf(line.entity.chartType, line.entity.xAxisFields, line.entity.yAxisFields))
    // The null city is dropped from the second row rather than kept as a null entry.
    assertEquals(listOf(mapOf("city" to "Oslo", "day" to "2024-01-01", "sales" to 3), mapOf("day" to "2024-01-02", "sales" to 4)), line.data)
    assertEquals(ChartType.BAR, suggest(city, sales).entity.chartType)
    // Two numeric columns give a scatter, a nominal column with a numeric one gives a bar, and one
    // numeric column alone gives a histogram whose x encoding has bin true.
    assertEquals(ChartType.SCATTER, suggest(sales, cost).entity.chartType)
    val histogram = suggest(sales)
    assertEquals(ChartType.HISTOGRAM, histogram.entity.chartType)
    assertEquals(true, (histogram.vegaSpec["encoding"] as Map<*, *>)["x"].let { (it as Map<*, *>)["bin"] })
  }

  @Test
  fun `the theme blanks a pie's axes, places or hides the legend, sets the palette and the donut hole`() {
    val colors = PlotThemeColors("#FFFFFF", "#EEEEEE", "#DDDDDD", "#111111", "#CCCCCC", "#BBBBBB", "#4E79A7", "#4E79A7", "#222222")
    val pie = mutableMapOf<String, Any?>("guides" to "none", "layers" to listOf(mapOf("geom" to "pie", "mapping" to mapOf("fill" to "k"))))
    applyPlotTheme(DSChartEntity(chartType = ChartType.PIE, showLegend = false, pieHole = 0.95), pie, "right", plotLightPalette, colors, false)
    val theme = pie["theme"] as Map<*, *>
    // The pie's axis text is blanked, and the legend is none despite the right placement because
    // showLegend is false; the background takes the first theme colour.
    assertEquals(listOf(mapOf("blank" to true), "none", "#FFFFFF"), listOf(theme["axis_text"], theme["legend_position"], (theme["plot_background"] as Map<*, *>)["fill"]))
    // The guides key is removed from the spec.
    assertFalse("guides" in pie)
    // The requested hole of 0.95 comes out as 0.9, and the layer also gets a size of 0.75 measured
    // in y units.
    assertEquals(mapOf("geom" to "pie", "mapping" to mapOf("fill" to "k"), "hole" to 0.9, "size" to 0.75, "size_unit" to "y"), (pie["layers"] as List<*>)[0])
    // A spec with no scales of its own gets palette scales for fill and then colour.
    assertEquals(listOf("fill", "color"), (pie["scales"] as List<*>).map { (it as Map<*, *>)["aesthetic"] })
    val ownScale = listOf(mapOf("aesthetic" to "color", "values" to listOf("#000000")))
    val line = mutableMapOf<String, Any?>("scales" to ownScale, "mapping" to mapOf("color" to "k"))
    applyPlotTheme(DSChartEntity(chartType = ChartType.LINE), line, "bottom", plotLightPalette, colors, false)
    // A spec that already has a colour scale keeps it unchanged.
    assertEquals(ownScale, line["scales"])
    // With the entity's default legend setting, the placement argument becomes legend_position.
    assertEquals("bottom", (line["theme"] as Map<*, *>)["legend_position"])
  }

  @Test
  fun `field names are escaped in every encoding and axes get their plain titles`() {
    // The spec mixes a layer with a top-level encoding, an order list, an aggregate and a field
    // already written as a bracketed, quoted name.
    val spec = Json.parseToJsonElement("""{"layer": [{"encoding": {"x": {"field": "a.b"}, "y": {"field": "c[0]", "aggregate": "sum"},
      "order": [{"field": "back\\slash"}], "color": {"field": "['kept.as.is']"}}}], "encoding": {"x": {"field": "t.x", "title": "Mine"}}}""") as JsonObject
    val escaped = escapeVegaLiteFieldReferences(spec)
    // Dots, brackets and backslashes each get a backslash, and the bracketed, quoted field is kept
    // as it is. Only x and y gain titles: the plain field name, with the aggregate written before
    // it as sum of.
    val layer = Json.parseToJsonElement("""{"x": {"field": "a\\.b", "title": "a.b"}, "y": {"field": "c\\[0\\]", "aggregate": "sum", "title": "sum of c[0]"},
      "order": [{"field": "back\\\\slash"}], "color": {"field": "['kept.as.is']"}}""")
    val titled = addAxisTitles(escaped) as JsonObject
    assertEquals(layer, ((titled["layer"] as List<*>)[0] as JsonObject)["encoding"])
    // An existing title is kept, while the field itself is still escaped.
    assertEquals(Json.parseToJsonElement("""{"x": {"field": "t\\.x", "title": "Mine"}}"""), titled["encoding"])
  }

  @Test
  fun `the options pane maps its combo boxes and checkboxes back onto the entity`() {
    val columns = listOf(VegaLiteColumn("k", VegaLiteType.NOMINAL), VegaLiteColumn("v", VegaLiteType.QUANTITATIVE))
    var entity = DSChartEntity(chartType = ChartType.BAR, xAxisFields = listOf(0), yAxisFields = listOf(1), colorField = 0)
    // Renders the pane for the current entity and flattens the Swing tree level by level, stopping
    // at the first empty level. The callback applies each transform to entity, so the test sees
    // every change the pane makes.
    fun pane(): List<java.awt.Component> {
      val panel = JewelComposePanel { DSChartOptions(columns, entity, { transform -> entity = transform(entity) }) }
      return generateSequence(panel.components.toList()) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }.flatten().toList()
    }
    // A combo box is found as the component that comes right after its label in that flat order.
    fun combo(label: String) = pane().let { c -> c[c.indexOfFirst { it is JLabel && it.text == label } + 1] as JComboBox<*> }
    // The Count item is chosen by its text rather than by a fixed index.
    combo("Aggregate").let { c -> c.selectedIndex = (0 until c.itemCount).first { c.getItemAt(it) == "Count" } }
    assertEquals(Aggregation.count, entity.yAggregation)
    // Index 0 of the colour combo clears the colour field.
    combo("Color").selectedIndex = 0
    assertNull(entity.colorField)
    // The count aggregate carries through into the generated Vega-Lite.
    assertTrue(entityToVegaLite(entity, columns, emptyMap()).toString().contains("\"aggregate\":\"count\""))
    // The pane is built again after this copy, so the Descending checkbox for a pie with an order
    // field can be found.
    entity = entity.copy(chartType = ChartType.PIE, order = ChannelDef(1))
    (pane().first { it is JCheckBox && it.text == "Descending" } as JCheckBox).doClick()
    assertTrue(entity.orderDescending)
  }
}
