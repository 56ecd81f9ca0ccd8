/*
 * Records two usage-statistics events in the "ds.sql.cell" group. One fires when a SQL cell starts
 * and carries the task data class. The other fires after execution and carries the data source
 * language, the table size in buckets and the output kind, all taken from an
 * SQLCellStatisticsInfo. Fields and events are object properties, so they are initialized in the
 * order they are declared.
 */
package com.intellij.dataspell.jupyter.customCells.sql.fus

import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlTaskData
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object DSSQLCellDataProviderCollector : CounterUsagesCollector() {

  /**
   * Declared before the registrations below, because they read GROUP while the object is being
   * initialized.
   */
  private val GROUP = EventLogGroup("ds.sql.cell", 3)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  private val DATA_SOURCE_LANGUAGE = EventFields.Language

  /**
   * Exact counts are not sent; each value is reported against these bucket bounds.
   */
  private val TABLE_COLUMNS_COUNT = EventFields.BoundedInt("table_columns_count", intArrayOf(0, 5, 10, 50, 100, 500, 1000, 5000, 10000))
  private val TABLE_ROWS_COUNT = EventFields.BoundedInt("table_rows_count", intArrayOf(0, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000))
  private val OUTPUT_TYPE = EventFields.Enum<SQLCellExecutionOutputType>("sql_output_type")

  private val SQL_CELL_EXECUTED_EVENT = GROUP.registerVarargEvent(
    "sql.cell.executed", DATA_SOURCE_LANGUAGE, TABLE_COLUMNS_COUNT, TABLE_ROWS_COUNT, OUTPUT_TYPE
  )

  @JvmStatic
  fun logSQLCellExecuted(statisticsInfo: SQLCellStatisticsInfo) {
    SQL_CELL_EXECUTED_EVENT.log(
      DATA_SOURCE_LANGUAGE.with(statisticsInfo.dataSourceLanguage),
      TABLE_COLUMNS_COUNT.with(statisticsInfo.tableColumnsCount),
      TABLE_ROWS_COUNT.with(statisticsInfo.tableRowsCount),
      OUTPUT_TYPE.with(statisticsInfo.outputType),
    )
  }

  private val CLASS_TASK_TYPE = EventFields.Class("task_type")

  private val SQL_CELL_RUN_EVENT = GROUP.registerEvent("sql.cell.run", CLASS_TASK_TYPE)

  /**
   * Logs only the class of the task data, not its contents, when a run starts.
   */
  fun logSqlCellStarted(clazz: Class<out JupyterSqlTaskData>) {
    SQL_CELL_RUN_EVENT.log(clazz)
  }
}
