/*
 * Turns a dropped spreadsheet or OpenDocument file into a pandas read_excel cell, asking the
 * database UI service whether the first row holds headers. It also defines pyStr, which all three
 * drop handlers here use to embed the path.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.database.view.DatabaseCoreUiService
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.python.PythonLanguage

internal class JupyterXlsDropHandler : LanguageTableDataFileDropHandler(
  PythonLanguage.getInstance(),
  JupyterCustomCellsBundle.message("jupyter.drop.xls.command"),
  supportedFileTypes = setOf("xls", "xlsx", "xlsm", "xlsb", "odf", "ods", "odt"),
) {
  override val nameSuggester: DataframeVariableNameSuggester get() = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val xlsPath = context.resolveFilePath()
    val dbUiService = DatabaseCoreUiService.getInstance()
    // The file is looked up by absolute path in the local file system, and the answer is nullable,
    // so null counts as no header.
    val firstRowIsHeader = dbUiService.firstRowIsHeader(LocalFileSystem.getInstance().findFileByPath(context.absoluteFilePath()))
    val dfName = context.dataframeName ?: nameSuggester.createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)

    // With header=0 the first row gives the column names; with None the columns are numbered. In
    // both cases index_col=0 makes the first column the index.
    return """
      import pandas as pd
      $dfName = pd.read_excel(${xlsPath.pyStr()}, index_col=0, header=${if (firstRowIsHeader == true) "0" else "None"})
      $dfName
    """.trimIndent()
  }
}

/**
 * Escapes the text with StringUtil.escapeCharCharacters and wraps it in single quotes, giving a
 * Python string literal.
 */
fun String.pyStr(): String = "'${StringUtil.escapeCharCharacters(this)}'"
