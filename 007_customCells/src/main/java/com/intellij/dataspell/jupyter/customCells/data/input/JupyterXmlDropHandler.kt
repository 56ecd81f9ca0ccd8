/*
 * Turns a dropped XML file into a Python notebook cell that loads it with pandas read_xml and
 * shows the dataframe. It uses the same name fallback, pyStr quoting and template as the Parquet
 * handler.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.jetbrains.python.PythonLanguage

internal class JupyterXmlDropHandler : LanguageTableDataFileDropHandler(
  PythonLanguage.getInstance(),
  JupyterCustomCellsBundle.message("jupyter.drop.xml.command"),
  supportedFileTypes = setOf("xml"),
) {
  override val nameSuggester: DataframeVariableNameSuggester get() = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val jsonPath = context.resolveFilePath()
    // A name given on the context is used as is; only when it is null does the suggester build
    // one.
    val dfName = context.dataframeName ?: nameSuggester.createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)

    // The last line repeats the variable, so the cell's output shows the loaded dataframe.
    return """
      import pandas as pd
      $dfName = pd.read_xml(${jsonPath.pyStr()})
      $dfName
    """.trimIndent()
  }
}
