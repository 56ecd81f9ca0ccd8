// Stand-in for the host IDE's API of package com.intellij.scientific.tables.dump, written from this project's calls.
package com.intellij.scientific.tables.dump

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.run.actions.DumpSource
import com.intellij.scientific.tables.panel.TableDataRetriever

/** A grid whose rows come from a data frame: the stand-in dumps the rows the grid holds. */
class DSDataGridSource(val grid: DataGrid, val retriever: TableDataRetriever) : DumpSource<DataGrid>(grid) {
  override fun tables() = DataGridSource(grid).tables()
}
