package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.utils.exceptions.DSTableRateExceededException

/**
 * Loads the whole table chunk by chunk, halving the chunk size whenever the rate limit is exceeded.
 */
internal suspend fun loadAllRowsInChunks(
  abstractTableDataProvider: PyTableDataAbstractProvider,
  commandExecutor: DSTableCommandExecutor,
  tableVar: String,
  totalRows: Int,
  nColumns: Int
): DSTableRawData {
  val tableId = DataId()
  // An empty table returns no columns without calling the provider.
  if (totalRows <= 0) return DSTableRawData(tableId, emptyList())

  // Chunking parameters
  val MAX_ELEMS_PER_CHUNK = 100_000
  val INITIAL_CHUNK_ROWS = 25

  // Keep chunks small enough for wide tables by limiting the number of cells per chunk.
  val rowsByCells = if (nColumns == 0) 1 else maxOf(1, MAX_ELEMS_PER_CHUNK / nColumns)
  // Starts at the larger of 25 rows and the per-cell limit, so narrow tables begin with big
  // chunks. For example, 40 columns give 100000 / 40 = 2500 rows, and 500 columns give 200, raised
  // to 25.
  var chunkRows = maxOf(INITIAL_CHUNK_ROWS, rowsByCells).coerceAtLeast(1)

  // initialize column aggregators
  var columns: MutableList<MutableList<Any>>? = null

  // fetch row data in windows [i, end)
  var i = 0
  while (i < totalRows) {
    val end = minOf(i + chunkRows, totalRows)
    try {
      val chunk = abstractTableDataProvider.loadDynamicTableData(
        tableCommandExecutor = commandExecutor,
        dataId = tableId,
        tablePath = tableVar,
        dataColumns = null,
        fromRow = i,
        toRow = end
      )
      val cols = chunk.cols.orEmpty()
      if (columns == null) {
        // Sized from the first chunk's column count; later chunks are appended by position. Each
        // list is presized for all rows.
        columns = MutableList(cols.size) { ArrayList<Any>(totalRows) }
      }
      // append chunk values column-wise (positional)
      for (colIdx in cols.indices) {
        columns[colIdx].addAll(cols[colIdx])
      }
      i = end
    }
    catch (e: DSTableRateExceededException) {
      // Reduce chunk size and retry same row window
      chunkRows = (chunkRows / 2).coerceAtLeast(1)
      // Gives up once halving reaches one row rather than retrying forever. The window start i is
      // unchanged, so the same rows are requested again.
      if (chunkRows == 1) throw e
    }
  }

  return DSTableRawData(tableId, columns)
}
