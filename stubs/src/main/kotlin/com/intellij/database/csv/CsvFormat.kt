// Stand-in for the host IDE's API of package com.intellij.database.csv, written from this project's calls.
package com.intellij.database.csv

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

data class CsvRecordFormat(val prefix: String, val suffix: String, val nullText: String?, val quotes: List<Quotes>,
                           val quotationPolicy: QuotationPolicy, val valueSeparator: String, val recordSeparator: String,
                           val trimWhitespace: Boolean) {
  data class Quotes(val leftQuote: String, val rightQuote: String, val leftQuoteEscaped: String, val rightQuoteEscaped: String)

  enum class QuotationPolicy { NEVER, AS_NEEDED, ALWAYS }
}

object CsvFormatter {
  @JvmStatic fun setFirstRowIsHeader(format: CsvFormat, header: Boolean): CsvFormat = format.copy(headerRecord = if (header) format.dataRecord else null)
}

/** The formats chosen for files, kept in <project>/.idea/csvFormats.json (file path to separator and header flag). */
object CsvFormatResolver {
  private fun store(project: Project): Path = project.basePath.resolve(".idea").resolve("csvFormats.json")

  private fun read(project: Project): MutableMap<String, Map<String, Any?>> =
    store(project).takeIf { Files.exists(it) }?.let { jacksonObjectMapper().readValue(it.toFile()) } ?: linkedMapOf()

  @JvmStatic fun saveCsvFormatAndUpdateEditor(project: Project, format: CsvFormat, file: VirtualFile) {
    val all = read(project)
    all[file.path] = mapOf("separator" to format.dataRecord.valueSeparator, "header" to (format.headerRecord != null))
    Files.createDirectories(store(project).parent)
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(store(project).toFile(), all)
    println("file written: ${store(project)}")
  }

  @JvmStatic fun getCsvFormat(project: Project, file: VirtualFile): CsvFormat? {
    val saved = read(project)[file.path] ?: return null
    val record = CsvFormats.CSV_FORMAT.getValue().dataRecord.copy(valueSeparator = saved["separator"] as String)
    return CsvFormat(record, if (saved["header"] == true) record else null, false)
  }
}
