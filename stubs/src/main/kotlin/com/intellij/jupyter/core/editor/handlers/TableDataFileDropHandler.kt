// Stand-in for the host IDE's API of package com.intellij.jupyter.core.editor.handlers, written from this project's calls.
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

/** The names data-input cells of a notebook already hold. */
interface NotebookVariableNameExtractor {
  fun extractExistingNames(notebook: JupyterNotebook): Set<String>

  companion object {
    val EP_NAME = ExtensionPointName<NotebookVariableNameExtractor>("com.intellij.jupyter.notebookVariableNameExtractor")
  }
}

/** Makes a DataFrame variable name from a file name. */
interface DataframeVariableNameSuggester {
  fun suggestVariableName(fileNameWithoutExtension: String): String
  fun isValidIdentifier(name: String, project: Project?): Boolean

  /** The suggested name if it is a valid identifier, else "df". */
  fun createDataframeName(project: Project?, fileNameWithoutExtension: String): String =
    suggestVariableName(fileNameWithoutExtension).takeIf { isValidIdentifier(it, project) } ?: "df"
}

/** What a drop gives a handler: the dropped file, the notebook, and a variable name when the host chose one. */
class TableDataFileDropHandlerContext(val projectOrNull: Project?, private val file: Path, private val notebookFile: Path?,
                                      val dataframeName: String?) {
  val dataFileNameWithoutExtension: String get() = file.fileName.toString().substringBeforeLast('.')
  fun absoluteFilePath(): String = file.toAbsolutePath().normalize().toString()

  /** The path as the cell's code names it: relative to the notebook's folder when the file lies under it. */
  fun resolveFilePath(): String {
    val dir = notebookFile?.toAbsolutePath()?.parent ?: return absoluteFilePath()
    val path = file.toAbsolutePath().normalize()
    return if (path.startsWith(dir)) dir.relativize(path).toString() else path.toString()
  }
}

/** Turns a dropped data file into the code of a new cell. */
abstract class TableDataFileDropHandler(val language: Language, val operatorName: String, val supportedFileTypes: Set<String>) {
  abstract fun generateCellCode(context: TableDataFileDropHandlerContext): String

  companion object {
    val EP_NAME = ExtensionPointName<TableDataFileDropHandler>("com.intellij.jupyter.tableDataFileDropHandler")

    /** The registered handler for files with [extension] in notebooks of [language]. */
    @JvmStatic fun findApplicable(language: Language, extension: String): TableDataFileDropHandler? =
      EP_NAME.getExtensionList().firstOrNull { it.language == language && extension.lowercase() in it.supportedFileTypes }
  }
}

abstract class LanguageTableDataFileDropHandler(language: Language, operatorName: String, supportedFileTypes: Set<String>) :
  TableDataFileDropHandler(language, operatorName, supportedFileTypes) {
  abstract val nameSuggester: DataframeVariableNameSuggester
}

/** The value separator most lines of the file's first lines hold the same number of times (comma, semicolon, tab or bar). */
fun guessCsvSeparator(file: File): Char? {
  val lines = file.bufferedReader().useLines { it.filter { l -> l.isNotBlank() }.take(20).toList() }
  if (lines.isEmpty()) return null
  return listOf(',', ';', '\t', '|').map { c -> c to lines.map { l -> l.count { it == c } } }
    .filter { (_, counts) -> counts.first() > 0 && counts.all { it == counts.first() } }
    .maxByOrNull { (_, counts) -> counts.first() }?.first
}
