// Stand-in for the host IDE's API of package com.intellij.database.extractors, written from this project's calls.
package com.intellij.database.extractors

import com.intellij.database.csv.CsvFormat
import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ObjectFormatter
import com.intellij.database.settings.CsvSettings

class ExtractionConfig(val formatter: ObjectFormatter)

/** Writes rows of a grid as text: the header, then the rows. */
fun interface DataExtractor {
  fun extract(columns: List<GridColumn>, rows: List<GridRow>): String
}

fun interface DataExtractorFactory {
  fun createExtractor(config: ExtractionConfig): DataExtractor?
}

object DataExtractorFactories {
  private const val HTML = "HTML-Groovy.html.groovy"

  /** A delimited-text format of the settings by its id, or the HTML table extractor. */
  @JvmStatic fun findById(id: String, pluginSuggester: (String) -> String?, settings: CsvSettings): DataExtractorFactory? {
    if (id == HTML) return DataExtractorFactory { config -> DataExtractor { columns, rows -> html(config.formatter, columns, rows) } }
    val format = settings.csvFormats.firstOrNull { it.id == id } ?: return null.also { pluginSuggester(id) }
    return DataExtractorFactory { config -> DataExtractor { columns, rows -> delimited(format, config.formatter, columns, rows) } }
  }

  private fun delimited(format: CsvFormat, formatter: ObjectFormatter, columns: List<GridColumn>, rows: List<GridRow>): String =
    (listOf(format.record(columns.map { it.name })) + rows.map { r -> format.record(columns.map { formatter.objectToString(r.getValue(it.columnNumber)) }) })
      .joinToString("\n")

  private fun html(formatter: ObjectFormatter, columns: List<GridColumn>, rows: List<GridRow>): String {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val header = columns.joinToString("") { "<th>${esc(it.name)}</th>" }
    val body = rows.joinToString("\n") { r -> "  <tr>" + columns.joinToString("") { "<td>${esc(formatter.objectToString(r.getValue(it.columnNumber)))}</td>" } + "</tr>" }
    return "<table border=\"1\" style=\"border-collapse:collapse\">\n  <tr>$header</tr>\n$body\n</table>"
  }
}

class ExtractorsHelper private constructor() {
  fun createExtractorConfig(grid: DataGrid, formatter: ObjectFormatter) = ExtractionConfig(formatter)

  companion object {
    private val instance = ExtractorsHelper()
    @JvmStatic fun getInstance(grid: CoreGrid) = instance
  }
}
