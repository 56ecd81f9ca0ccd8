/*
 * Turns a dropped Parquet file into a Python notebook cell that reads it with pandas and shows the
 * dataframe. The base handler receives the language, the command title and the accepted
 * extensions, and calls back here for the name suggester and the cell text.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.jetbrains.python.PythonLanguage

internal class JupyterParquetDropHandler : LanguageTableDataFileDropHandler(
  PythonLanguage.getInstance(),
  JupyterCustomCellsBundle.message("jupyter.drop.parquet.command"),
  supportedFileTypes = setOf("parquet", "parq"),
) {
  override val nameSuggester: DataframeVariableNameSuggester get() = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val jsonPath = context.resolveFilePath()
    // A dataframe name already set on the context wins; otherwise one is built from the project
    // and the file name without its extension.
    val dfName = context.dataframeName ?: nameSuggester.createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)

    // trimIndent strips the shared indentation, so the three Python lines start at column zero as
    // the notebook needs.
    return """
      import pandas as pd
      $dfName = pd.read_parquet(${jsonPath.pyStr()})
      $dfName
    """.trimIndent()
  }
}
