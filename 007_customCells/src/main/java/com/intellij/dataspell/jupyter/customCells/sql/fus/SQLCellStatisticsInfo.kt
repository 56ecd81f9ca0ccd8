/*
 * A mutable holder that is filled during a SQL cell run and passed to logSQLCellExecuted. The
 * counts start at zero and the output type starts as EMPTY until they are set.
 */
package com.intellij.dataspell.jupyter.customCells.sql.fus

import com.intellij.lang.Language

data class SQLCellStatisticsInfo(val dataSourceLanguage: Language,
                                 var tableColumnsCount: Int = 0,
                                 var tableRowsCount: Int = 0,
                                 var outputType: SQLCellExecutionOutputType = SQLCellExecutionOutputType.EMPTY)
