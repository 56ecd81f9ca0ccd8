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

open class ExtractionConfig(val formatter: ObjectFormatter)

/** Writes rows of a grid as text: the header, then the rows. */
fun interface DataExtractor {
  fun extract(columns: List<GridColumn>, rows: List<GridRow>): String
}

interface DataExtractorFactory {
  val id: String
  val simpleName: String
  /** The extension of the files this format writes. */
  val fileExtension: String
  fun createExtractor(config: ExtractionConfig): DataExtractor?
}

/** A format by id: its name, file extension and how it writes rows. */
class NamedExtractorFactory(override val id: String, override val simpleName: String, override val fileExtension: String,
                            private val create: (ExtractionConfig) -> DataExtractor) : DataExtractorFactory {
  override fun createExtractor(config: ExtractionConfig): DataExtractor = create(config)
  override fun toString() = simpleName
}

object DataExtractorFactories {
  private const val HTML = "HTML-Groovy.html.groovy"

  internal val htmlFactory = NamedExtractorFactory(HTML, "HTML Table", "html") { config -> DataExtractor { columns, rows -> html(config.formatter, columns, rows) } }

  /** A delimited-text format of the settings by its id, or the HTML table extractor. */
  @JvmStatic fun findById(id: String, pluginSuggester: (String) -> String?, settings: CsvSettings): DataExtractorFactory? {
    if (id == HTML) return htmlFactory
    return getCsvFormats(settings).firstOrNull { it.id == id } ?: null.also { pluginSuggester(id) }
  }

  /** One factory per delimited-text format of the settings. */
  @JvmStatic fun getCsvFormats(settings: CsvSettings): List<DataExtractorFactory> = settings.csvFormats.map { format ->
    NamedExtractorFactory(format.id, format.name, format.id.lowercase()) { config -> DataExtractor { columns, rows -> delimited(format, config.formatter, columns, rows) } }
  }

  /** The first delimited-text format (CSV). */
  @JvmStatic fun getDefault(settings: CsvSettings): DataExtractorFactory = getCsvFormats(settings).first()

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

object DbExtractorsHelper {
  @JvmStatic fun getBuiltInFactories(): List<DataExtractorFactory> = listOf(DataExtractorFactories.htmlFactory)
}

open class BaseObjectFormatter : ObjectFormatter()


/** How rows are written: with or without the header row and the row numbers. */
class ExtractionOptions(val addRowHeader: Boolean, val addColumnHeader: Boolean)

class ExtractionOptionsBuilder {
  private var addRowHeader = false
  private var addColumnHeader = true
  fun setAddRowHeader(value: Boolean) = apply { addRowHeader = value }
  fun setAddColumnHeader(value: Boolean) = apply { addColumnHeader = value }
  fun build() = ExtractionOptions(addRowHeader, addColumnHeader)
}

fun builder(): ExtractionOptionsBuilder = ExtractionOptionsBuilder()

object GridExtractorsUtilCore {
  /** Writes the rows' chosen columns through the extractor; without a column header its first line is left out. */
  @JvmStatic fun extract(out: com.intellij.database.util.Out, options: ExtractionOptions, columns: List<GridColumn>, extractor: DataExtractor,
                         rows: List<GridRow>, vararg columnIndices: Int) {
    val text = extractor.extract(columnIndices.map { columns[it] }, rows)
    out.append(if (options.addColumnHeader) text else text.substringAfter('\n', ""))
  }
}

/** Turns database values into text: null into the format's null text, others as they print. */
class DbObjectFormatter(val dbms: Dbms) : ObjectFormatter() {
  fun format(value: Any?, nullText: String?): String = when (value) {
    null -> nullText.orEmpty()
    is ByteArray -> value.joinToString("") { "%02x".format(it) }
    else -> value.toString()
  }
}

class BaseExtractorConfig<F : ObjectFormatter>(val objectFormatter: F, val project: Project?) : ExtractionConfig(objectFormatter)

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
