// Stand-in IDE launcher: the data grid that a .csv/.tsv file or a data source's table (--table) opens in.
package com.intellij.standin

import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.datagrid.DataColumn
import com.intellij.database.datagrid.DataRow
import com.intellij.database.datagrid.TableDataGrid
import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.PlainFileType
import com.intellij.testFramework.LightVirtualFile
import com.intellij.openapi.vfs.VirtualFile

/** Opens a .csv/.tsv file in the data grid: a page of --page-size rows, the selection from --select (else the whole page). */
fun StandInIde.openGrid(file: VirtualFile) =
  show(file.name, TableDataGrid.fromCsv(file.contentsToString(), file.extension.equals("tsv", true), options.pageSize))

/** Opens the table "<data source>/<table>" in the data grid: all its rows, read through the data source's JDBC connection. */
fun StandInIde.openTable(spec: String) {
  val (sourceName, table) = spec.split("/", limit = 2).takeIf { it.size == 2 } ?: error("--table takes <data source>/<table>")
  val source = LocalDataSourceManager.getInstance(project).dataSources.firstOrNull { it.name == sourceName } ?: error("no data source $sourceName")
  val grid = source.connect().use { c ->
    c.createStatement().use { st ->
      st.executeQuery("SELECT * FROM \"${table.replace("\"", "\"\"")}\"").use { rs ->
        val meta = rs.metaData
        val columns = (1..meta.columnCount).map { DataColumn(meta.getColumnLabel(it), it - 1, meta.getColumnTypeName(it) ?: "") }
        val rows = mutableListOf<DataRow>()
        while (rs.next()) rows.add(DataRow(columns.map { rs.getObject(it.columnNumber + 1) }))
        TableDataGrid(columns, rows, options.pageSize, LightVirtualFile(table, PlainFileType, ""))
      }
    }
  }
  show(spec, grid)
}

private fun StandInIde.show(name: String, grid: TableDataGrid) {
  options.select?.let { grid.select(it) }
  this.grid = grid
  editorUnderGrid = FileEditorManager.getInstance(project).selectedEditor
  val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
  println("opened $name: grid, ${model.columns.joinToString(", ") { "${it.name} ${it.typeName}" }}; ${grid.allRows.size} rows, page of ${model.rowCount}")
}

