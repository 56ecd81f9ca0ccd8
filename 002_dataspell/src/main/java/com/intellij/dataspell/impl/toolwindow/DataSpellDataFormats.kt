/*
 * Names the spreadsheet and delimited-text file extensions accepted as data formats.
 */
package com.intellij.dataspell.impl.toolwindow

object DataSpellDataFormats {
  const val CSV = "csv"
  const val TSV = "tsv"
  const val XLS = "xls"
  const val XLSX = "xlsx"
  const val XLSM = "xlsm"

  val allFormats = setOf(CSV, TSV, XLS, XLSX, XLSM)
}
