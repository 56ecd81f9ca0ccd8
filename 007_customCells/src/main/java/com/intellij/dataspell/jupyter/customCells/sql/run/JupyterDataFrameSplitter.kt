package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.extractors.FormatBasedExtractor

/**
 * Writes result rows as CSV with a header and cuts them into DataFrame chunks of about [thresholdByteSize]
 * bytes, each with at least [minRowsPerChunk] rows. The first result set is table 0, its first chunk part 0.
 */
class JupyterDataFrameSplitter(
  private val minRowsPerChunk: Int,
  private val thresholdByteSize: Int,
  private val extractor: FormatBasedExtractor,
) {
  private var columns: Array<out GridColumn> = emptyArray()
  private var header = ByteArray(0)
  private val pending = ArrayDeque<ByteArray>()
  private var pendingSize = 0
  private var nextPart: PartNumber? = null
  private var tableHasChunk = false

  /** A new result set: a new table. */
  fun setColumns(columns: Array<out GridColumn>) {
    // The first result set starts at PartNumber(0, 0); each later one moves to the next table.
    nextPart = nextPart?.forNewTable() ?: PartNumber(0, 0)
    tableHasChunk = false
    updateColumns(columns)
  }

  fun updateColumns(columns: Array<out GridColumn>) {
    // Only the columns and header change here; the table and part numbering stay.
    this.columns = columns
    // A null header becomes empty bytes, so chunks then hold rows only.
    header = extractor.header(columns).orEmpty().toByteArray(Charsets.UTF_8)
  }

  fun addRows(rows: List<GridRow>) {
    for (row in rows) {
      val bytes = extractor.row(columns, row).toByteArray(Charsets.UTF_8)
      pending.addLast(bytes)
      // pendingSize is always the byte total of the queued rows.
      pendingSize += bytes.size
    }
  }

  /** The chunks that reach the threshold; on the last call also the rest (a header-only chunk for a table without rows). */
  fun makeChunks(isLastCall: Boolean): Iterable<PandasDataFrame> {
    val chunks = mutableListOf<PandasDataFrame>()
    // Chunks are cut only once header plus pending bytes reach the threshold, or on the last call.
    while (pending.isNotEmpty() && (header.size + pendingSize >= thresholdByteSize || isLastCall)) {
      val out = java.io.ByteArrayOutputStream().apply { write(header) }
      var rows = 0
      // minRowsPerChunk wins over the threshold, and a single oversized row still goes in. For
      // example, threshold 100, header 10, min 2 and 50-byte rows give chunks of 110 bytes with 2
      // rows.
      while (pending.isNotEmpty() && (rows < minRowsPerChunk || out.size() + pending.first().size <= thresholdByteSize)) {
        val row = pending.removeFirst()
        pendingSize -= row.size
        out.write(row)
        rows++
      }
      chunks.add(chunk(out.toByteArray()))
    }
    // A table whose rows never made a chunk gets a header-only chunk. Before any setColumns there
    // is none.
    if (isLastCall && !tableHasChunk && nextPart != null) chunks.add(chunk(header))
    return chunks
  }

  private fun chunk(bytes: ByteArray): PandasDataFrame {
    val part = nextPart ?: PartNumber(0, 0)
    // Every chunk, header-only ones included, advances the part number.
    nextPart = part.forNewPart()
    tableHasChunk = true
    return PandasDataFrame.fromUtf8byteArray(bytes, part)
  }
}
