/*
 * The kind of result a SQL cell execution produced, as sent with the executed event.
 */
package com.intellij.dataspell.jupyter.customCells.sql.fus

enum class SQLCellExecutionOutputType {
  ERROR, TABLE, EMPTY, MANY_TABLES
}
