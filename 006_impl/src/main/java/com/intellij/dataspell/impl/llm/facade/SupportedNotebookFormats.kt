package com.intellij.dataspell.impl.llm.facade

import com.intellij.jupyter.py.actions.convert.NbConvertExportFormats

/**
 * Offers nbconvert's main and additional formats minus the PDF, Qt, custom and AsciiDoc ones, and
 * maps requested ids onto this list.
 */
internal object SupportedNotebookFormats {
  val supportedNotebookFormatIds: List<String> = buildList {
    addAll(NbConvertExportFormats.mainFormats)
    addAll(NbConvertExportFormats.additionalFormats)
    remove("webpdf")
    remove("qtpdf")
    remove("custom")
    remove("qtpng")
    remove("asciidoc")
  }

  /**
   * Any id outside the list, such as asciidoc, returns null.
   */
  fun mapFormat(formatId: String): String? {
    return when {
      formatId == "pdf" -> "webpdf"
      formatId == "qtpdf" -> "webpdf"
      formatId in supportedNotebookFormatIds -> formatId
      else -> null
    }
  }
}
