/*
 * Loads every row of a table variable through the provider in consecutive row ranges and joins the
 * returned columns into one raw data result. Each request aims at about 100,000 cells, so wide
 * tables get fewer rows per request. When the provider reports a rate limit, the same range is
 * requested again with half as many rows, until the size reaches one.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.utils.exceptions.DSTableRateExceededException
import kotlin.math.max
import kotlin.math.min

suspend fun loadAllRowsInChunks(
    provider: PyTableDataAbstractProvider,
    commandExecutor: DSTableCommandExecutor,
    tableVariable: String,
    totalRows: Int,
    nColumns: Int
): DSTableRawData {
    val id = DataId(0, 1)
    // With zero or negative rows, no request is made and an empty column list is returned.
    if (totalRows <= 0) return DSTableRawData(id, emptyList())
    val maxElementsPerChunk = 100_000
    // For example, 8 columns give 12,500 rows per chunk, while 10,000 columns give 10, which the
    // next line raises to the 25-row floor.
    val estimated = if (nColumns == 0) 1 else (maxElementsPerChunk / nColumns).coerceAtLeast(1)
    var chunkSize = max(25, estimated).coerceAtLeast(1)
    var start = 0
    var aggregatedCols: MutableList<MutableList<Any?>>? = null
    while (start < totalRows) {
        val end = min(start + chunkSize, totalRows)
        try {
            val response = provider.loadDynamicTableData(commandExecutor, id, tableVariable, null, start, end)
            val cols = response.cols ?: emptyList()
            if (aggregatedCols == null) {
                // The number of columns is fixed by the first response, and later chunks append to
                // those lists by index.
                aggregatedCols = MutableList(cols.size) { mutableListOf() }
            }
            for (i in cols.indices) aggregatedCols[i].addAll(cols[i])
            start = end
        } catch (e: DSTableRateExceededException) {
            // Halve the chunk on rate limiting; give up once it cannot shrink further
            chunkSize = (chunkSize / 2).coerceAtLeast(1)
            // Starting from 25, repeated rate limits give 12, 6, 3 and then 1, so the fourth
            // failure in a row rethrows.
            if (chunkSize == 1) throw e
        }
    }
    val finalCols = aggregatedCols?.map { it.toList() }
    return DSTableRawData(id, finalCols)
}
