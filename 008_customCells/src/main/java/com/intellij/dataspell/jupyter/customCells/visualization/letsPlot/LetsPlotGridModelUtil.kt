/*
 * Turns tabular data into plain maps and capped data frames for lets-plot visualizations of
 * notebook cells. describeDataFrame builds a summary of shape plus per-column kind and statistics,
 * using columnKind and calculateStatistics, which both read numbers through asNumeric. The loading
 * path finds a pandas-style debug value named in the cell's visualization metadata, reads its
 * frame info, loads a row slice and converts it with buildDataFrame. Every loading and command
 * path caps rows so that rows times columns stays within MAX_ELEMENTS_COUNT, with the column count
 * floored at 1.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.charts.dataframe.DataFrame
import com.intellij.charts.dataframe.columns.Column
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.grid.charts.impl.DataGridConversionUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.jupyter.py.environment.frame.TableCommand
import com.intellij.jupyter.py.environment.frame.UpdatePolicyCommand
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.py.tables.commands.PyDebugProtocolTableCommandExecutor
import com.intellij.scientific.py.tables.providers.PyTableDataAbstractProvider
import com.intellij.scientific.py.tables.util.getDSTableDataType
import com.intellij.scientific.tables.DSGridLoader
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.TableDataProviderFactory
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType
import org.jetbrains.annotations.TestOnly
import kotlin.math.min

object LetsPlotGridModelUtil {
    private const val DTYPE_NUMERIC = "numeric"
    private const val DTYPE_DISCRETE = "discrete"
    private const val DTYPE_UNKNOWN = "unknown"

    private const val MAX_ELEMENTS_COUNT = 100_000

    const val DATA_SHAPE = "shape"
    const val COL_DESCR = "columns"

    /**
     * Returns a map with DATA_SHAPE (the frame's full row and column counts) and COL_DESCR (one
     * entry per column with name, kind and statistics).
     */
    fun describeDataFrame(dataFrame: DataFrame): Map<String, Any?> {
        val rows = dataFrame.rowsCount
        val cols = dataFrame.columnsCount

        // Columns with blank names get no description but still count in the shape; 5 columns with
        // one blank name give shape columns 5 and four descriptions.
        val cols1 = dataFrame.columns
            .filter { it.name.isNotBlank() }
            .map { col ->
                val kind = columnKind(col)
                val stats = calculateStatistics(col, kind)
                mapOf(
                    "name" to col.name,
                    "kind" to kind,
                    "statistics" to stats
                )
            }

        return mapOf(
            DATA_SHAPE to mapOf("rows" to rows, "columns" to cols),
            COL_DESCR to cols1,
        )
    }

    /**
     * An all-null column is unknown. A numerical column is numeric only if every value is a Number
     * or a parsable String, so one null or unparsable entry makes it discrete.
     */
    private fun columnKind(column: Column<*>): String =
        when {
            column.all { it == null } -> DTYPE_UNKNOWN
            column.isNumerical ->
                if (column.all { isNumeric(it) }) DTYPE_NUMERIC else DTYPE_DISCRETE

            else -> DTYPE_DISCRETE
        }

    private fun isNumeric(x: Any?): Boolean = asNumeric(x) != null

    /**
     * Numbers are widened to Double and Strings are parsed; anything else, including null, gives
     * null.
     */
    private fun asNumeric(x: Any?): Double? {
        val d = when (x) {
            is Number -> x.toDouble()
            is String -> x.toDoubleOrNull()
            else -> null
        }
        return d
    }

    /**
     * Computes nullCount for every kind, then adds min, max, mean, sum and uniqueCount for numeric
     * columns, or uniqueCount and the top five values by count for discrete ones.
     */
    private fun calculateStatistics(values: Column<*>, dataKind: String): Map<String, Any?> {
        // The sequence is lazy, so each terminal call below filters again. Double NaN counts as
        // null here, so [1.0, null, NaN, 3.0] yields nullCount 2.
        val nonNullValues = values.asSequence().filter { it != null && !(it is Double && it.isNaN()) }
        val nonNullValuesCount = nonNullValues.count()
        val commonStat = mapOf("nullCount" to (values.size - nonNullValuesCount))
        // Returning early keeps min and max from running on an empty sequence, which would throw.
        if (nonNullValuesCount == 0) return commonStat

        val stat = when (dataKind) {
            DTYPE_NUMERIC -> {
                // Values that fail to convert are dropped here, so the numeric statistics cover
                // only convertible values.
                val numValues = nonNullValues.mapNotNull { asNumeric(it) }
                mapOf(
                    "min" to numValues.min(),
                    "max" to numValues.max(),
                    "mean" to numValues.average(),
                    "sum" to numValues.sum(),
                    "uniqueCount" to numValues.distinct().count(),
                )
            }

            DTYPE_DISCRETE -> {
                // Ties in mostCommon keep first-seen order, because grouping preserves encounter
                // order and the sort is stable.
                mapOf(
                    "uniqueCount" to nonNullValues.distinct().count(),
                    "mostCommon" to nonNullValues.groupingBy { it }.eachCount()
                        .entries.sortedByDescending { it.value }.take(5).associate { it.key to it.value }
                )
            }

            else -> emptyMap()
        }

        return commonStat + stat
    }


    @TestOnly
    internal fun toVegaLiteDataValues(dataFrame: DataFrame): List<Map<String, Any?>> {
        if (dataFrame.columns.isEmpty()) return emptyList()
        // Throws IllegalArgumentException when any column length differs from rowsCount.
        require(dataFrame.columns.all { it.size == dataFrame.rowsCount }) {
            "All columns must have the same number of rows."
        }

        return (0 until dataFrame.rowsCount).map { rowIndex ->
            dataFrame.columns.associate { column ->
                column.name to when (val value = column[rowIndex]) {
                    null -> null
                    is Number, is Boolean -> value
                    else -> value.toString()
                }
            }
        }
    }


    /**
     * Returns null when the cell's metadata has no variable name, the environment has no frame
     * variables, no data frame variable matches, or the data type is unknown.
     */
    suspend fun createDataFrameFromPyDebugValue(
        selectedCell: JupyterCell,
        project: Project,
        notebookVirtualFile: VirtualFile
    ): DataFrame? {
        val pyDataFrame = getPyDebugValue(selectedCell, project, notebookVirtualFile) ?: return null
        val frameAccessor = pyDataFrame.frameAccessor

        val tableCommandExecutor = PyDebugProtocolTableCommandExecutor(frameAccessor)
        val type = getDSTableDataType(pyDataFrame) ?: return null
        val tableDataProvider = TableDataProviderFactory.getTableDataProvider(project, type, DSTableText())
        // This cast throws ClassCastException if the factory returns another provider type.
        tableDataProvider as PyTableDataAbstractProvider
        val dsDataFrameInfo: DSDataFrameInfo = tableDataProvider.loadDynamicTableDataFrameInfo(
            tableCommandExecutor,
            pyDataFrame.evaluationExpression,
            pyDataFrame.evaluationExpression
        )
        // Load only as many rows as keep rows * columns within MAX_ELEMENTS_COUNT
        val colCount = dsDataFrameInfo.columnNames.size.coerceAtLeast(1)
        // For example, 7 columns give 100000 / 7 = 14285 rows per column, and a frame of 500 rows
        // then loads 500.
        val perCol = (MAX_ELEMENTS_COUNT / colCount).coerceAtLeast(1)
        val endRow = min(perCol, dsDataFrameInfo.rows)
        val slice = loadAllRowsInChunks(
            tableDataProvider,
            tableCommandExecutor,
            pyDataFrame.name,
            endRow,
            dsDataFrameInfo.columnNames.size
        )

        return buildDataFrame(slice, dsDataFrameInfo)
    }


    /**
     * Scans the environment's frame variables in order and returns the first data frame value
     * whose name equals the metadata variable name.
     */
    private fun getPyDebugValue(
        selectedCell: JupyterCell,
        project: Project,
        notebookVirtualFile: VirtualFile
    ): DataFrameDebugValue? {
        val metadataVariableName = selectedCell.getVisualizationMetadata()?.variableName ?: return null
        val jupyterEnvironmentStore = JupyterEnvironmentStore.getInstance(project)
        val response = jupyterEnvironmentStore.getFrameVariables(notebookVirtualFile) ?: return null

        repeat(response.size()) {
            val value = response.getValue(it)
            if (value is DataFrameDebugValue && value.name == metadataVariableName) {
                return value
            }
        }
        return null
    }

    @TestOnly
    internal fun buildDataFrame(
        data: DSTableRawData,
        dsDataFrameInfo: DSDataFrameInfo
    ): DataFrame {
        // Grid rows are built from the raw slice first, because the columns are derived from the
        // frame info together with those rows.
        val rows = DSGridLoader.createRows(data, 0)
        val columns = DSGridLoader.createGridColumnsFromDSInfo(dsDataFrameInfo, rows)
        val dataFrame = DataGridConversionUtil.getDataFrame(rows, columns)
        return dataFrame
    }

    /**
     * Keeps the first rows only; for example, 250 columns give a limit of 100000 / 250 = 400 rows.
     */
    fun buildLimitedDataFrame(rows: List<GridRow>, columns: List<GridColumn>): DataFrame {
        // Limit the number of rows so that rows * columns stays within MAX_ELEMENTS_COUNT
        val colCount = columns.size.coerceAtLeast(1)
        val perColumnLimit = (MAX_ELEMENTS_COUNT / colCount).coerceAtLeast(1)
        val limit = min(perColumnLimit, rows.size)
        val limited = rows.take(limit)
        return DataGridConversionUtil.getDataFrame(limited, columns)
    }

    @TestOnly
    internal fun getCommandForDsInfo(
        variableName: String,
        project: Project,
        notebookFile: VirtualFile
    ): String {
        // Builds a Python script, in call order, that sets up the helpers for the notebook's
        // backend file, applies the update policy, disables bytecode writing, imports
        // pydev_jupyter_vars and then requests DF_INFO for the variable.
        val backedNotebookVirtualFile = BackedNotebookVirtualFile.takeBackend(notebookFile)
        return PythonCodeBuilder()
            .addCode(JupyterDebugProcess.createHelpersCommand(project, backedNotebookVirtualFile))
            .addCode(UpdatePolicyCommand.buildCommand())
            .addDoNotWriteBytecodePrefix()
            .addCode("import pydev_jupyter_vars")
            .addCode(TableCommand.buildCommand(variableName, TableCommandType.DF_INFO, null))
            .build()
    }

     @TestOnly
     internal fun getCommandForUploadLimitedData(
        variableName: String,
        project: Project,
        notebookFile: BackedNotebookVirtualFile,
        dsDataFrameInfo: DSDataFrameInfo
    ): String {
        // Uses the same row cap as the loading path; for example, 3 columns and 1000 rows give
        // min(33333, 1000) = 1000.
        val colCount = dsDataFrameInfo.columnNames.size.coerceAtLeast(1)
        val perColumnLimit = (MAX_ELEMENTS_COUNT / colCount).coerceAtLeast(1)
        val endRow = min(perColumnLimit, dsDataFrameInfo.rows)
        // Requests rows from 0 up to endRow through a SLICE command, after the same script prefix
        // as getCommandForDsInfo.
        val pyDevCommandParameters = PyDevCommandParameters(0, endRow, null)

        return PythonCodeBuilder()
            .addCode(JupyterDebugProcess.createHelpersCommand(project, notebookFile))
            .addCode(UpdatePolicyCommand.buildCommand())
            .addDoNotWriteBytecodePrefix()
            .addCode("import pydev_jupyter_vars")
            .addCode(TableCommand.buildCommand(variableName, TableCommandType.SLICE, pyDevCommandParameters))
            .build()
    }
}
