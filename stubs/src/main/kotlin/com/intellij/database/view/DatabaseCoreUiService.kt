// Stand-in for the host IDE's API of package com.intellij.database.view, written from this project's calls.
package com.intellij.database.view

import com.intellij.database.csv.CsvFormat
import com.intellij.database.csv.CsvFormatResolver
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DatabaseCoreUiService private constructor() {
  /** The format saved for the file, if any. */
  fun getCsvFormat(project: Project?, file: VirtualFile?, @Suppress("UNUSED_PARAMETER") detect: Boolean): CsvFormat? =
    if (project == null || file == null) null else CsvFormatResolver.getCsvFormat(project, file)

  /** Whether the saved format of the file says the first row is a header; null when none is saved. */
  fun firstRowIsHeader(file: VirtualFile?): Boolean? = null

  companion object {
    private val instance = DatabaseCoreUiService()
    @JvmStatic fun getInstance() = instance
  }
}
