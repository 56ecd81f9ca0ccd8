// Stand-in for the host IDE's API of package com.intellij.database.datagrid (read-only database grids), written from this project's calls.
// A hook-up runs its query through JDBC, one page of rows; the preview grid shows them in a table.
package com.intellij.database.datagrid

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.model.DasObject
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.run.ui.DataGridRequestPlace
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLoadingPanel
import java.awt.BorderLayout
import javax.swing.JTable

/** Runs the query and returns its columns and at most maxRows rows (all for 0). */
fun LocalDataSource.select(query: String, maxRows: Int): Pair<List<GridColumn>, List<GridRow>> = connect().use { c ->
  c.createStatement().use { st ->
    if (maxRows > 0) st.maxRows = maxRows
    st.executeQuery(query).use { rs ->
      val meta = rs.metaData
      val columns = (1..meta.columnCount).map { DataColumn(meta.getColumnLabel(it), it - 1, meta.getColumnTypeName(it) ?: "") }
      val rows = mutableListOf<GridRow>()
      while (rs.next()) rows.add(DataRow(columns.map { rs.getObject(it.columnNumber + 1) }))
      columns to rows
    }
  }
}

class ActionCallback {
  private val done = mutableListOf<Runnable>()
  var isDone = false
    private set
  fun doWhenDone(action: Runnable) { if (isDone) action.run() else done.add(action) }
  fun setDone() { isDone = true; done.forEach { it.run() }; done.clear() }
}

class GridRequestSource(val place: DataGridRequestPlace) {
  val actionCallback = ActionCallback()
}

/** The rows of a query, loaded a page at a time. */
class DatabaseGridDataHookUp(val project: Project, val dataSource: LocalDataSource, val query: String, val table: DasObject?) {
  class PageModel { var pageSize = 10 }

  val pageModel = PageModel()
  var columns: List<GridColumn> = emptyList()
    private set
  var rows: List<GridRow> = emptyList()
    private set
  internal val listeners = mutableListOf<() -> Unit>()

  inner class Loader {
    fun loadFirstPage(source: GridRequestSource) {
      val (c, r) = dataSource.select(query, pageModel.pageSize)
      columns = c
      rows = r
      listeners.forEach { it() }
      source.actionCallback.setDone()
    }
  }

  val loader = Loader()
}

object DbGridDataHookUpUtil {
  @JvmStatic fun createReadOnlyDatabaseHookUp(project: Project, dataSource: LocalDataSource, parent: Disposable, query: String, table: DasObject?,
                                              department: DGDepartment): DatabaseGridDataHookUp = DatabaseGridDataHookUp(project, dataSource, query, table)
}

/** A grid over a hook-up's page; its panel shows the rows once they are loaded. */
class PreviewDataGrid(val hookUp: DatabaseGridDataHookUp, parent: Disposable) : DataGrid {
  private val component = JBLoadingPanel(BorderLayout(), parent)
  private val model = object : GridModel {
    override val isUpdatingNow = false
    override val rows get() = hookUp.rows
    override val columns get() = hookUp.columns
    override val rowCount get() = rows.size
    override val columnCount get() = columns.size
  }

  init {
    hookUp.listeners.add {
      component.removeAll()
      component.add(JTable(model.rows.map { r -> model.columns.map { objectFormatter.objectToString(r.getValue(it.columnNumber)) }.toTypedArray() }.toTypedArray(),
                           model.columns.map { it.name }.toTypedArray()).let { javax.swing.JScrollPane(it) }, BorderLayout.CENTER)
    }
  }

  inner class Panel : GridPanel {
    override fun getComponent(): JBLoadingPanel = component
  }

  override val visibleRowsCount get() = model.rowCount
  override val objectFormatter = ObjectFormatter()
  override fun getDataModel(accessType: DataAccessType) = model
  override fun getPanel(): Panel = Panel()
}

object DataGridUtil {
  @JvmStatic fun createPreviewDataGrid(project: Project, hookUp: DatabaseGridDataHookUp): PreviewDataGrid = PreviewDataGrid(hookUp, com.intellij.openapi.util.Disposer.newDisposable())
}

