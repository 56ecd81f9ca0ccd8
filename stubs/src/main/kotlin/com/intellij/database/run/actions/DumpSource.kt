// Stand-in for the host IDE's API of package com.intellij.database.run.actions, written from this project's calls.
package com.intellij.database.run.actions

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.datagrid.select
import com.intellij.database.psi.DbTable
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.util.DbImplUtilCore
import com.intellij.util.containers.JBIterable

/** What a dump writes: named tables of rows. */
abstract class DumpSource<T>(val items: T) {
  abstract fun tables(): List<Triple<String, List<GridColumn>, List<GridRow>>>

  /** The rows a grid holds. */
  class DataGridSource(val grid: DataGrid) : DumpSource<DataGrid>(grid) {
    override fun tables() = listOf(Triple("data", grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).columns, grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS).rows))
  }
}

/** The rows of database tables, read with a SELECT of all columns. */
class DbTablesSource(val dbTables: JBIterable<DbTable>) : DumpSource<JBIterable<DbTable>>(dbTables) {
  override fun tables() = dbTables.map { table ->
    val dbms = table.dataSource.dbms
    val query = dmlGenerator(dbms).generate<SelectGenerationResult>(allColumns(table).version(table.dataSource.version).build(DbImplUtilCore.createBuilderForUIExec(dbms, table))).statement
    val (columns, rows) = table.dataSource.localDataSource.select(query, 0)
    Triple(table.name, columns, rows)
  }.toList()
}
