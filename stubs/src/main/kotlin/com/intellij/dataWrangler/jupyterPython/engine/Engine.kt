// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.jupyterPython.engine, written from this project's calls.
package com.intellij.dataWrangler.jupyterPython.engine

import com.intellij.dataWrangler.jupyterPython.operations.JupyterPyCommandBase
import com.intellij.openapi.editor.Editor

enum class PandasDataFrameType(val type: String, val isNumeric: Boolean) {
  INT64("int64", true), INT32("int32", true), FLOAT64("float64", true), BOOL("bool", true),
  OBJECT("object", false), STRING("string", false), CATEGORY("category", false)
}

/** A session opened on the DataFrame [variableName] of a notebook. */
class JupyterPyDataWranglerNotebookContext(
  val editor: Editor?,
  val notebookName: String?,
  private val variableName: String,
  val columnNames: List<String>,
  val columnTypes: List<PandasDataFrameType?>,
) {
  fun generateInputVariableName(): String = variableName
}

/** Turns a session's commands into pandas code: the copy line, then one line per step, then the output name. */
class PyCodePreviewProvider {
  fun getTransformationCode(table: JupyterPyCommandBase.TableInfoData, initCode: String, commands: List<JupyterPyCommandBase>): String =
    (listOf(initCode) + commands.mapNotNull { it.generateCode(table) } + table.tableName).joinToString("\n")

  fun getTransformationCode(context: JupyterPyDataWranglerNotebookContext, commands: List<JupyterPyCommandBase>): String? {
    val input = context.generateInputVariableName()
    val table = object : JupyterPyCommandBase.TableInfoData {
      override val tableName = "${input}_out"
      override fun getColumnsType(columnName: String) = context.columnTypes.getOrNull(context.columnNames.indexOf(columnName))
    }
    return getTransformationCode(table, "${table.tableName} = $input.copy()", commands)
  }
}
