/*
 * Builds the Python cell inserted when a CSV or TSV file is dropped into a notebook: a pandas
 * read_csv call followed by the dataframe name, so the cell shows the result. The file's CSV
 * format is asked of the database UI service first, and if none comes back, one is built from a
 * guessed separator. Each known property of the format is turned into a read_csv keyword argument.
 * The dataframe name comes from the context, or else from the Python name suggester.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvRecordFormat
import com.intellij.database.view.DatabaseCoreUiService
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.editor.handlers.guessCsvSeparator
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.python.PythonLanguage
import java.io.File
import java.nio.charset.StandardCharsets

class JupyterCsvDropHandler : LanguageTableDataFileDropHandler(
  language = PythonLanguage.getInstance(),
  operatorName = JupyterCustomCellsBundle.message("jupyter.drop.csv.command"),
  supportedFileTypes = setOf("csv", "tsv")
) {
  override val nameSuggester: DataframeVariableNameSuggester get() = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val theFile = LocalFileSystem.getInstance().findFileByPath(context.absoluteFilePath())

    var csvFormat = DatabaseCoreUiService.getInstance().getCsvFormat(context.projectOrNull, theFile, true)
    if (csvFormat == null) {
      // No stored format for the file: build one from a guessed separator
      val separator = guessCsvSeparator(File(context.absoluteFilePath()))
      // If no separator can be guessed, csvFormat stays null and read_csv is called with the path
      // alone, leaving pandas' defaults in force.
      csvFormat = separator?.let { csvSeparator ->
        val recordFormat = CsvRecordFormat("", "", null, emptyList(), CsvRecordFormat.QuotationPolicy.AS_NEEDED,
                                           csvSeparator.toString(), "\n", false)
        // The header and data records share one format, so headerRecord is non-null and
        // header=None is not emitted for a guessed format.
        CsvFormat(recordFormat, recordFormat, false)
      }
    }

    val readCsvArgs = mutableListOf<String>()
    if (csvFormat != null) {
      val separatorText = csvFormat.dataRecord.valueSeparator
      readCsvArgs.add("sep=${separatorText.pyStr()}")

      // A "\n" record separator is left out; any other value, such as "\r\n", is passed as
      // lineterminator.
      if (csvFormat.dataRecord.recordSeparator != "\n") {
        val lineTerminator = csvFormat.dataRecord.recordSeparator
        readCsvArgs.add("lineterminator=${lineTerminator.pyStr()}")
      }
      // A null header record means the file has no header row, so header=None stops pandas from
      // taking the first row as column names.
      if (csvFormat.headerRecord == null) {
        readCsvArgs.add("header=None")
      }
      if (csvFormat.dataRecord.nullText != null) {
        val theNullText = csvFormat.dataRecord.nullText
        readCsvArgs.add("na_values=[${theNullText.pyStr()}]")
      }
      if (csvFormat.dataRecord.quotes.isNotEmpty()) {
        // Only the left quote of the first quote pair is passed.
        val quoteChar = csvFormat.dataRecord.quotes[0].leftQuote
        readCsvArgs.add("quotechar=${quoteChar.pyStr()}")
      }
      val charset = theFile?.charset
      // UTF-8 is pandas' default encoding, so an encoding argument is only added for other
      // charsets or skipped when the file was not found.
      if (charset != null && charset != StandardCharsets.UTF_8) {
        val encodingName = charset.name()
        readCsvArgs.add("encoding=${encodingName.pyStr()}")
      }
    }

    val csvPath = context.resolveFilePath()
    val dfName = context.dataframeName
                 ?: nameSuggester.createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)
    return """
      import pandas as pd
      $dfName = pd.read_csv(${csvPath.pyStr()}${readCsvArgs.joinToString("") { ", $it" }})
      $dfName
    """.trimIndent()
  }
}
