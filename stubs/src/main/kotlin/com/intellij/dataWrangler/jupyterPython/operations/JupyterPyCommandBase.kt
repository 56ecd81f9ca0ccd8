// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.jupyterPython.operations, written from this project's calls.
package com.intellij.dataWrangler.jupyterPython.operations

import com.intellij.dataWrangler.jupyterPython.engine.PandasDataFrameType

/** A step as pandas code on the session's table. */
open class JupyterPyCommandBase(val operation: String, val parameters: Map<String, String>) {
  interface TableInfoData {
    val tableName: String
    fun getColumnsType(columnName: String): PandasDataFrameType?
  }

  /** The line of pandas code for this step; "load" gives none. A fill value is quoted unless its column is numeric or boolean. */
  fun generateCode(table: TableInfoData): String? {
    val df = table.tableName
    fun p(name: String) = parameters[name] ?: error("step '$operation' needs '$name'")
    fun columns() = p("columns").split(",").joinToString(", ") { "'${it.trim()}'" }
    return when (operation) {
      "load" -> null
      "drop" -> "$df = $df.drop(columns=[${columns()}])"
      "rename" -> "$df = $df.rename(columns={'${p("column")}': '${p("newName")}'})"
      "sort" -> "$df = $df.sort_values(by=[${columns()}], ascending=${if (parameters["ascending"] == "false") "False" else "True"})"
      "fillna" -> {
        val value = if (table.getColumnsType(p("column"))?.isNumeric == true) p("value") else "'${p("value")}'"
        "$df['${p("column")}'] = $df['${p("column")}'].fillna($value)"
      }
      else -> error("unknown step: $operation")
    }
  }
}
