package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.psi.DbDataSource

sealed interface JupyterSqlTaskData {
  val variableName: String
  /**
   * A timestamp from TimestampGenerator, comparable with lastInterruptedTime.
   */
  val creationTime: Int
}

/** A query that runs on a data source; its rows reach the kernel in chunks. */
data class JupyterDBSqlTaskData(val dataSource: DbDataSource, override val variableName: String, override val creationTime: Int) : JupyterSqlTaskData

/** A query over the notebook's DataFrames. */
data class JupyterDataFrameSqlTaskData(override val variableName: String, override val creationTime: Int) : JupyterSqlTaskData
