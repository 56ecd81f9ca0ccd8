// Stand-in IDE launcher: the data grid editor that a .csv or .tsv file opens in.
package com.intellij.standin

import com.intellij.database.datagrid.TableDataGrid
import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.vfs.VirtualFile

/** Opens a .csv/.tsv file in the data grid: a page of --page-size rows, the selection from --select (else the whole page). */
fun StandInIde.openGrid(file: VirtualFile) {
  val grid = TableDataGrid.fromCsv(file.contentsToString(), file.extension.equals("tsv", true), options.pageSize)
  options.select?.let { grid.select(it) }
  grids[file] = grid
  val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
  println("opened ${file.name}: grid, ${model.columns.joinToString(", ") { "${it.name} ${it.typeName}" }}; ${grid.allRows.size} rows, page of ${model.rowCount}")
}
