// Stand-in for the host IDE's API of package com.intellij.database.datagrid, written from this project's calls.
// The requests of a session client; the producer runs their SQL through JDBC on a pooled thread.
package com.intellij.database.datagrid

import com.intellij.database.connection.throwable.info.ErrorInfo
import com.intellij.database.console.client.DataMessageBus
import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.console.session.DatabaseSession
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.concurrency.AsyncPromise

interface GridColumn {
  val name: String
  val columnNumber: Int
  val typeName: String
}

interface GridRow {
  val size: Int
  fun getValue(columnNumber: Int): Any?
}

class DataColumn(override val name: String, override val columnNumber: Int, override val typeName: String) : GridColumn {
  override fun toString() = name
}

class DataRow(val values: List<Any?>) : GridRow {
  override val size: Int get() = values.size
  override fun getValue(columnNumber: Int): Any? = values[columnNumber]
  override fun toString() = values.toString()
}

open class DataRequest(val owner: VisibleDatabaseSessionClient, val query: String?, val pageSize: Int, val searchPath: ObjectPath? = null) {
  val promise = AsyncPromise<Unit>()

  open class Context(val request: DataRequest)

  companion object {
    /** A query request; a pageSize above 0 limits the rows fetched. */
    @JvmStatic fun <T> newRequest(owner: VisibleDatabaseSessionClient, query: String, a: Int, b: Int, pageSize: Int, c: Int, d: Int): DataRequest =
      DataRequest(owner, query, pageSize)

    // Carries no query, so the producer runs no SQL for it and the session's schema stays as it
    // was, unlike the IDE, which switches the session to path; force is ignored.
    @JvmStatic fun newSchemaSwitchRequest(owner: VisibleDatabaseSessionClient, path: ObjectPath, force: Boolean): DataRequest =
      DataRequest(owner, null, 0, path)
  }
}

object GridDataRequest {
  class Context(request: DataRequest) : DataRequest.Context(request)
}

interface DataConsumer {
  fun setColumns(context: GridDataRequest.Context, subQueryIndex: Int, resultSetIndex: Int, columns: Array<out GridColumn>, firstRowNum: Int) {}
  fun updateColumns(context: GridDataRequest.Context, columns: Array<out GridColumn>) {}
  fun addRows(context: GridDataRequest.Context, rows: List<GridRow>) {}
  fun afterLastRowAdded(context: GridDataRequest.Context, total: Int) {}
}

interface DataAuditor {
  fun requestStarted(context: DataRequest.Context) {}
  fun requestFinished(context: DataRequest.Context) {}
  fun error(context: DataRequest.Context, errorInfo: ErrorInfo) {}
}

/** Runs a request's SQL on the session's connection and hands columns and rows to the consumers. */
class DataProducer(private val session: DatabaseSession, private val bus: DataMessageBus) {
  fun processRequest(request: DataRequest) {
    ApplicationManager.getApplication().executeOnPooledThread { run(request) }
  }

  private fun run(request: DataRequest) {
    val context = GridDataRequest.Context(request)
    bus.auditors.forEach { it.requestStarted(context) }
    try {
      val query = request.query
      if (query != null) session.connection().createStatement().use { st ->
        session.runningStatement = st
        if (request.pageSize > 0) st.maxRows = request.pageSize
        var isResult = st.execute(query)
        var index = 0
        while (true) {
          if (isResult) st.resultSet.use { rs ->
            val meta = rs.metaData
            val columns = (1..meta.columnCount).map { DataColumn(meta.getColumnLabel(it), it - 1, meta.getColumnTypeName(it) ?: "") }.toTypedArray()
            bus.consumers.forEach { it.setColumns(context, 0, index, columns, 0) }
            val rows = mutableListOf<GridRow>()
            while (rs.next()) rows.add(DataRow(columns.map { rs.getObject(it.columnNumber + 1) }))
            bus.consumers.forEach { it.addRows(context, rows) }
            bus.consumers.forEach { it.afterLastRowAdded(context, rows.size) }
            index++
          } else if (st.updateCount == -1) break
          isResult = st.moreResults
        }
      }
    } catch (e: Exception) {
      bus.auditors.forEach { it.error(context, ErrorInfo(e.message ?: e.toString(), e)) }
    } finally {
      session.runningStatement = null
      bus.auditors.forEach { it.requestFinished(context) }
      request.promise.setResult(Unit)
    }
  }
}
