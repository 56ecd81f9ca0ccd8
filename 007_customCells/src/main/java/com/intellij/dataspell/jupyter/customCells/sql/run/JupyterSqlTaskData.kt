package com.intellij.dataspell.jupyter.customCells.sql.run

internal sealed interface JupyterSqlTaskData {
  val variableName: String
  /**
   * A timestamp from TimestampGenerator, comparable with lastInterruptedTime.
   */
  val creationTime: Int
}
