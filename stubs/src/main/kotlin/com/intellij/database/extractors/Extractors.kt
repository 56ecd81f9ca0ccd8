// Stand-in for the host IDE's API of package com.intellij.database.extractors, written from this project's calls.
package com.intellij.database.extractors

import com.intellij.database.Dbms
import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvRecordFormat
import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.ObjectFormatter
import com.intellij.database.settings.CsvSettings
import com.intellij.openapi.project.Project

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

/** Turns database values into text: null into the format's null text, others as they print. */
class DbObjectFormatter(val dbms: Dbms) {
  fun format(value: Any?, nullText: String?): String = when (value) {
    null -> nullText.orEmpty()
    is ByteArray -> value.joinToString("") { "%02x".format(it) }
    else -> value.toString()
  }
}

class BaseExtractorConfig(val objectFormatter: DbObjectFormatter, val project: Project?)

/** Writes columns and rows in a CSV format. */
class FormatBasedExtractor(val format: CsvFormat, private val formatter: DbObjectFormatter) {
  fun header(columns: Array<out GridColumn>): String? = format.headerRecord?.let { record(it, columns.map { c -> c.name }) }

  fun row(columns: Array<out GridColumn>, row: GridRow): String =
    record(format.dataRecord, columns.map { formatter.format(row.getValue(it.columnNumber), format.dataRecord.nullText) })

  private fun record(f: CsvRecordFormat, values: List<String>): String = f.prefix + values.joinToString(f.valueSeparator) { v ->
    val quote = f.quotes.firstOrNull()
    val needs = f.quotationPolicy == CsvRecordFormat.QuotationPolicy.ALWAYS ||
                f.quotationPolicy == CsvRecordFormat.QuotationPolicy.AS_NEEDED &&
                (f.valueSeparator in v || '\n' in v || '\r' in v || quote != null && quote.leftQuote in v)
    if (needs && quote != null) quote.leftQuote + v.replace(quote.rightQuote, quote.rightQuoteEscaped) + quote.rightQuote else v
  } + f.suffix + f.recordSeparator
}
