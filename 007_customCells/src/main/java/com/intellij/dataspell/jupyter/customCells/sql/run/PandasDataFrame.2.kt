package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper

/**
 * The last line repeats the variable so the cell shows the fetched frame as its output.
 */
fun generateSqlToDataFrame(sqlQuery: String, pythonVariableName: String): String {
   val dfInit = ("""
        $pythonVariableName = __import__("duckdb").execute(${JupyterCodeWrapper.wrapString(sqlQuery)}).fetchdf()
        $pythonVariableName
      """
     ).trimIndent()
   return dfInit
}
