// Stand-in for the host IDE's API of package com.intellij.database.settings, written from this project's calls.
package com.intellij.database.settings

import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvFormats

/** The text formats the extractors know. */
class CsvSettings(val csvFormats: List<CsvFormat>) {
  companion object {
    @JvmStatic fun getSettings() = CsvSettings(listOf(CsvFormats.CSV_FORMAT.get(), CsvFormats.TSV_FORMAT.get()))
  }
}
