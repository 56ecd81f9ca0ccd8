/*
 * Receives database query results as a grid data consumer and streams them to a Jupyter kernel as
 * pandas data-frame chunks. The setColumns, addRows and afterLastRowAdded callbacks feed
 * JupyterDataFrameSplitter, and its chunks go into a bounded channel. sendSqlResultToJupyterSilent
 * drains that channel and hands each chunk's code to a sender. The drain ends when
 * requestFinished, error, dispose or a detected interruption closes the channel. An error also
 * completes a future whose Python raise code replaces the normal result.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.connection.throwable.info.ErrorInfo
import com.intellij.database.csv.CsvFormats
import com.intellij.database.csv.CsvFormatter
import com.intellij.database.datagrid.DataAuditor
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridRow
import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.DbObjectFormatter
import com.intellij.database.extractors.FormatBasedExtractor
import com.intellij.dataspell.jupyter.customCells.sql.fus.DSSQLCellDataProviderCollector
import com.intellij.dataspell.jupyter.customCells.sql.fus.SQLCellExecutionOutputType
import com.intellij.dataspell.jupyter.customCells.sql.fus.SQLCellStatisticsInfo
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CompletableFuture

class JupyterSqlDataConsumer(
  private val project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  private val data: JupyterDBSqlTaskData,
  private val config: JupyterSqlDataConsumerConfig,
) : DataConsumer, DataAuditor, Disposable {

  /**
   * The capacity is maxMessagesInChannel, so trySendBlocking in sendRows blocks the database
   * callback thread while the reader is behind.
   */
  private val pythonCodeChunksChannel: Channel<PandasDataFrame> = Channel(config.maxMessagesInChannel)
  /**
   * Only error completes this future; getNow then returns its code even if chunks were already
   * sent.
   */
  private val errorResult = CompletableFuture<String>()

  private val sqlStatisticInfo = SQLCellStatisticsInfo(data.dataSource.queryLanguage)
  private val jupyterDataFrameSplitter: JupyterDataFrameSplitter

  init {
    val dbms = data.dataSource.dbms

    val extractorConfig = BaseExtractorConfig(DbObjectFormatter(dbms), project)
    val baseFormat = CsvFormats.CSV_FORMAT.getValue()
    val format = CsvFormatter.setFirstRowIsHeader(baseFormat, true)
    val extractor = FormatBasedExtractor(format, extractorConfig.objectFormatter)

    // Chunks are cut by thresholdByteSize, which is 10,000,000 bytes in the default config.
    jupyterDataFrameSplitter = JupyterDataFrameSplitter(
      minRowsPerChunk = 1,
      thresholdByteSize = config.thresholdByteSize,
      extractor = extractor,
    )
  }

  override fun setColumns(
    context: GridDataRequest.Context,
    subQueryIndex: Int,
    resultSetIndex: Int,
    columns: Array<out GridColumn>,
    firstRowNum: Int
  ) {
    // Once interrupted, this result set is dropped and closing the channel lets the reader finish.
    if (wasInterrupted()) {
      pythonCodeChunksChannel.close()
      return
    }

    // For statistics, the first result set sets TABLE and adds its column count, and any later one
    // switches to MANY_TABLES without adding columns. For example, two SELECTs of 3 and 5 columns
    // give MANY_TABLES with 3 columns.
    when (sqlStatisticInfo.outputType) {
      SQLCellExecutionOutputType.TABLE,
      SQLCellExecutionOutputType.MANY_TABLES -> sqlStatisticInfo.outputType = SQLCellExecutionOutputType.MANY_TABLES
      else -> {
        sqlStatisticInfo.outputType = SQLCellExecutionOutputType.TABLE
        sqlStatisticInfo.tableColumnsCount += columns.size
      }
    }

    jupyterDataFrameSplitter.setColumns(columns)
  }

  override fun updateColumns(context: GridDataRequest.Context, columns: Array<out GridColumn>) {
    jupyterDataFrameSplitter.updateColumns(columns)
  }

  private fun sendRows(isLastCall: Boolean) {
    jupyterDataFrameSplitter.makeChunks(isLastCall).forEach {
      // Blocks while the channel is full; on a closed channel the remaining chunks are dropped
      // after logging.
      val result = pythonCodeChunksChannel.trySendBlocking(it)

      if (result.isClosed) {
        Logger.getInstance(JupyterSqlDataConsumer::class.java).error("Channel was closed already!")
        return
      }
    }
  }

  override fun addRows(context: GridDataRequest.Context, rows: List<GridRow>) {
    if (wasInterrupted()) {
      pythonCodeChunksChannel.close()
      return
    }

    // Rows are counted only while at most one result set has been seen.
    if (sqlStatisticInfo.outputType != SQLCellExecutionOutputType.MANY_TABLES) {
      sqlStatisticInfo.tableRowsCount += rows.size
    }

    jupyterDataFrameSplitter.addRows(rows)
    sendRows(false)
  }

  override fun afterLastRowAdded(context: GridDataRequest.Context, total: Int) {
    if (wasInterrupted()) {
      pythonCodeChunksChannel.close()
      return
    }

    // Passes true to mark the final makeChunks call for this result.
    sendRows(true)
  }


  override fun requestFinished(context: DataRequest.Context) {
    // Closing ends the reader's loop, but chunks already buffered are still received first.
    pythonCodeChunksChannel.close()
  }

  override fun error(context: DataRequest.Context, errorInfo: ErrorInfo) {
    sqlStatisticInfo.outputType = SQLCellExecutionOutputType.ERROR
    // The database message becomes Python code that raises an exception in the kernel.
    errorResult.complete(JupyterCodeWrapper.raisePythonException(errorInfo.message))
    pythonCodeChunksChannel.close()
  }

  /**
   * Must run alongside the callbacks and returns only after the channel closes. It returns null
   * when no chunk produced code and no error occurred. Otherwise it returns code that imports
   * pandas and evaluates the variable.
   */
  suspend fun sendSqlResultToJupyterSilent(): String? {
    val sender = config.dataSenderFactory.create(project, notebookVirtualFile)

    var hasOutput = false
    coroutineScope {
      for (dataFrame in pythonCodeChunksChannel) {
        // Chunks with no code are skipped and don't count as output.
        val chunkCode = dataFrame.generateCode(data.variableName) ?: continue
        hasOutput = true

        sender.send(chunkCode)
      }
    }

    val result = if (hasOutput) {
      "import pandas\n" + data.variableName
    }
    else null

    // Statistics are logged once per drain, after the channel has closed.
    DSSQLCellDataProviderCollector.logSQLCellExecuted(sqlStatisticInfo)
    return errorResult.getNow(result)
  }

  override fun dispose() {
    pythonCodeChunksChannel.close()
  }

  private fun wasInterrupted(): Boolean {
    // Interrupted only if the notebook's last interruption is strictly later than this task's
    // creation.
    return data.creationTime < notebookVirtualFile.jupyterSqlData.lastInterruptedTime.value
  }
}
