// Stand-in for the host IDE's API of package com.intellij.database.csv, written from this project's calls.
package com.intellij.database.csv

import java.util.function.Supplier

/** A delimited text format: its data records and, if the first row is a header, its header record. */
data class CsvFormat(val dataRecord: CsvRecordFormat, val headerRecord: CsvRecordFormat?, val rowNumbers: Boolean,
                     val name: String = "CSV", val id: String = name) {
  val separator: Char get() = dataRecord.valueSeparator.first()

  /** One record; a value holding the separator, a quote or a line break is quoted. */
  fun record(values: List<String>): String = values.joinToString(separator.toString()) {
    if (it.any { c -> c == separator || c == '"' || c == '\n' || c == '\r' }) "\"" + it.replace("\"", "\"\"") + "\"" else it
  }

  /** Parses records (quotes as written by [record]). */
  fun parse(text: String): List<List<String>> {
    val records = mutableListOf<List<String>>()
    var record = mutableListOf<String>()
    val value = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { value.append('"'); i++ }
        c == '"' && (quoted || value.isEmpty()) -> quoted = !quoted
        quoted -> value.append(c)
        c == separator -> { record.add(value.toString()); value.clear() }
        c == '\n' || c == '\r' -> {
          if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
          record.add(value.toString()); value.clear(); records.add(record); record = mutableListOf()
        }
        else -> value.append(c)
      }
      i++
    }
    if (value.isNotEmpty() || record.isNotEmpty()) { record.add(value.toString()); records.add(record) }
    return records
  }
}

class FormatValue(private val format: CsvFormat) : Supplier<CsvFormat> {
  override fun get() = format
  fun getValue() = format
}

object CsvFormats {
  private fun record(separator: String) = CsvRecordFormat("", "", null, listOf(CsvRecordFormat.Quotes("\"", "\"", "\"\"", "\"\"")),
                                                          CsvRecordFormat.QuotationPolicy.AS_NEEDED, separator, "\n", false)
  @JvmField val CSV_FORMAT = FormatValue(CsvFormat(record(","), null, false, "Comma-separated (CSV)", "CSV"))
  @JvmField val TSV_FORMAT = FormatValue(CsvFormat(record("\t"), null, false, "Tab-separated (TSV)", "TSV"))
}
