// Stand-in for the host IDE's API of package com.intellij.database.actions, written from this project's calls.
package com.intellij.database.actions

import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvFormatResolver
import com.intellij.database.csv.CsvFormats
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.standin.UserInput

object EditAsTableAction {
  /** The data-format dialog: asks for the value separator ("\t" for a tab); null when cancelled. */
  @JvmStatic fun showDataFormatEditorDialog(project: Project, file: VirtualFile, document: Document, format: CsvFormat?): CsvFormat? {
    val current = format ?: CsvFormatResolver.getCsvFormat(project, file) ?: CsvFormats.CSV_FORMAT.getValue()
    val answer = UserInput.ask("dialog: Data format of ${file.name}: value separator (now '${current.dataRecord.valueSeparator}')") ?: return null
    val record = current.dataRecord.copy(valueSeparator = answer.replace("\\t", "\t"))
    return CsvFormat(record, record, false)
  }
}
