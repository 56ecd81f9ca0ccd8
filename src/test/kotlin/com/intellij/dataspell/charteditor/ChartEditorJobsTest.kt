/*
 * Runs the chart editor's actions end to end through runIde and checks the printed output and the
 * files they write. Each test calls run, which rewrites chart.json with the same two-row bar chart
 * before every launch, so each launch starts from one known spec. The registry pair in on turns
 * the feature on, and leaving it out is how the hidden case is checked. Later actions chain after
 * the first with --then, and each --input answers the prompt of the action before it.
 */
package com.intellij.dataspell.charteditor

import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/** The chart editor's jobs, run through the stand-in IDE as plugin.xml registers the actions and the editor. */
class ChartEditorJobsTest {
  /**
   * JUnit gives each test a fresh directory, and the relative file names handed to the actions,
   * such as c.svg, end up inside it.
   */
  @TempDir lateinit var dir: Path

  private val on = arrayOf("--registry", "dataspell.chart.editor.enabled=true")

  private fun run(vararg args: String): String {
    // The field name sold.n holds a dot, which Vega-Lite reads as a nested path, so the copy test
    // can check that the dot gets escaped.
    Files.writeString(dir.resolve("chart.json"), """{"data": {"values": [{"fruit": "apple", "sold.n": 3}, {"fruit": "pear", "sold.n": 5}]},
      "mark": "bar", "encoding": {"x": {"field": "fruit", "type": "nominal"}, "y": {"field": "sold.n", "type": "quantitative"}}}""")
    return runIde(dir, *args)
  }

  @Test
  fun `a Vega-Lite file opens in the chart editor`() {
    val out = run("action", "DSChartEditorAction", "chart.json", *on)
    assertTrue(out.contains("editor: ChartEditor for chart.json"), out)
    // Each column carries the type named in the spec's encoding.
    assertTrue(out.contains("chart type: BAR") && out.contains("columns: fruit (nominal), sold.n (quantitative)"), out)
    assertTrue(out.contains(""""encoding":{"x":{"field":"fruit","type":"nominal"},"y":{"field":"sold.n","type":"quantitative"}}"""), out)
    // The output also holds a layer-based plot spec: a bar geom mapping the same two fields, with
    // the legend placed at the bottom.
    assertTrue(out.contains(""""layers":[{"geom":"bar","mapping":{"x":"fruit","y":"sold.n"}""") && out.contains(""""legend_position":"bottom""""), out)
  }

  @Test
  fun `the action is hidden with the key off, for other files, and a broken file opens no editor`() {
    // Without the registry pair the action stays hidden even on a valid chart file; a.txt shows
    // that a non-chart file hides it even with the key on.
    assertTrue(run("action", "DSChartEditorAction", "chart.json").contains("(hidden)"))
    Files.writeString(dir.resolve("a.txt"), "x")
    assertTrue(run("action", "DSChartEditorAction", "a.txt", *on).contains("(hidden)"))
    Files.writeString(dir.resolve("bad.json"), "{bad")
    val out = run("action", "DSChartEditorAction", "bad.json", *on)
    // Broken JSON is reported as an error, and no editor opens.
    assertTrue(out.contains("error: Error while reading/parsing JSON") && !out.contains("editor opened"), out)
  }

  @Test
  fun `copy puts the spec with escaped fields, axis titles and the data on the clipboard`() {
    val out = run("action", "DSChartEditorAction", "chart.json", *on, "--then", "CopyVegaJsonAction")
    val copied = out.substringAfter("clipboard: ")
    // In the copied spec the dot in the field gets a backslash (doubled inside the JSON string),
    // the title keeps the plain name, and the data rows keep their unescaped keys.
    assertTrue(copied.contains(""""field": "sold\\.n"""") && copied.contains(""""title": "sold.n"""") && copied.contains(""""sold.n": 5"""), copied)
  }

  @Test
  fun `SVG export writes the bars, PNG export the picture, a failed export notifies`() {
    // Three exports run in a row: SVG to c.svg, PNG to c.png, then a PNG whose path runs through
    // the file chart.json as if it were a folder, so that write fails.
    val out = run("action", "DSChartEditorAction", "chart.json", *on, "--then", "ExportChartToSvgAction", "--input", "c.svg",
                  "--then", "ExportPngAction", "--input", "c.png", "--then", "ExportPngAction", "--input", "chart.json/c.png")
    assertTrue(out.contains("file written: c.svg") && out.contains("file written: c.png"), out)
    // Two data rows give two bar rects in the first palette colour.
    assertEquals(2, Regex("<rect [^>]*fill=\"#4E79A7\"").findAll(Files.readString(dir.resolve("c.svg"))).count())
    // The PNG is expected to be 600 pixels wide.
    assertEquals(600, ImageIO.read(dir.resolve("c.png").toFile()).width)
    assertTrue(out.contains("notification [ERROR] dataspell.chart.editor: Failed to export PNG") && out.contains("[Open folder]"), out)
  }
}
