/*
 * Holds one UTF-8 byte chunk of a result table and turns it into kernel code that builds a
 * DataFrame. It also generates code that runs SQL through duckdb and stores the fetched DataFrame.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper

/**
 * A representation of a Pandas.DataFrame part, to be sent to the Jupyter kernel.
 */
class PandasDataFrame private constructor(
  private val bytes: ByteArray,
  val partNumber: PartNumber,
) {
  val estimatedByteSize: Int
    get() = 8 * bytes.size / 6

  fun generateCode(variableName: String): String? {
    // Only table 0 produces code; chunks of later tables return null.
    if (partNumber.tableNo > 0) return null
    // The flag is true only for part 0, the first chunk.
    return JupyterCodeWrapper.addOrCreateTableDataFrame(variableName, bytes, partNumber.partNo == 0)
  }

  companion object {
    fun fromUtf8byteArray(bytes: ByteArray, partNumber: PartNumber): PandasDataFrame = PandasDataFrame(bytes, partNumber)
  }
}

fun generateSqlToDataFrame(sqlQuery: String, pythonVariableName: String): String {
   return ("""
        $pythonVariableName = __import__("duckdb").execute(${JupyterCodeWrapper.wrapString(sqlQuery)}).fetchdf()
        $pythonVariableName
      """
     ).trimIndent()
}
