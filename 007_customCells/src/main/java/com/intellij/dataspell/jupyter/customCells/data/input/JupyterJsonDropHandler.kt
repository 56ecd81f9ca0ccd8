/*
 * Builds the Python cell inserted when a JSON file is dropped into a notebook: a pandas read_json
 * call on the resolved path, with no further options, followed by the dataframe name so the cell
 * shows it.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.jetbrains.python.PythonLanguage

class JupyterJsonDropHandler : LanguageTableDataFileDropHandler(
  language = PythonLanguage.getInstance(),
  operatorName = JupyterCustomCellsBundle.message("jupyter.drop.json.command"),
  supportedFileTypes = setOf("json")
) {
  override val nameSuggester: DataframeVariableNameSuggester get() = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val jsonPath = context.resolveFilePath()
    // The context's dataframe name wins. When it is null, the suggester gets the project and the
    // file name without extension, so for "sales.json" it receives "sales".
    val dfName = context.dataframeName
                 ?: nameSuggester.createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)
    return """
      import pandas as pd
      $dfName = pd.read_json(${jsonPath.pyStr()})
      $dfName
    """.trimIndent()
  }
}
