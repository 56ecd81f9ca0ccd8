// Stand-in for the host IDE's API of package com.intellij.database.extractors, written from this project's calls.
package com.intellij.database.extractors

import com.intellij.database.Dbms
import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvRecordFormat
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.openapi.project.Project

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
