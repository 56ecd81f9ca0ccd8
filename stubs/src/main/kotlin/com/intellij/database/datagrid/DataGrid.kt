// Stand-in for the host IDE's API of package com.intellij.database.datagrid, written from this project's calls.
// The grid shows a table (a .csv file or a table of a data source) one page at a time, with a selection.
package com.intellij.database.datagrid

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.csv.CsvFormats
import com.intellij.database.extractors.DataExtractor
import com.intellij.database.run.ui.DataAccessType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.scientific.tables.panel.DSTableData
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.TableDataRetriever
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable

interface GridModel {
  val isUpdatingNow: Boolean
  val rowCount: Int
  val columnCount: Int
  val rows: List<GridRow>
  val columns: List<GridColumn>
}

/** Turns a value into the text a cell shows. */
open class ObjectFormatter {
  fun objectToString(value: Any?): String = when (value) {
    null -> "null"
    is Double -> if (value == Math.floor(value) && !value.isInfinite() && Math.abs(value) < 1e15) value.toLong().toString() + ".0" else value.toString()
    else -> value.toString()
  }
}

interface CoreGrid

interface GridPanel {
  fun getComponent(): JComponent
}

interface DataGrid : CoreGrid {
  /** Where the grid's rows come from; none for the stand-in's grids over rows they hold. */
  val dataHookup: Any? get() = null
  val visibleRowsCount: Int
  val objectFormatter: ObjectFormatter
  fun getDataModel(accessType: DataAccessType): GridModel
  fun getPanel(): GridPanel
}

/**
 * The grid: all rows of the table are loaded, the model holds the current page (the first [pageSize] rows). A data
 * source's table is shown for [tableFile], the file of its editor tab.
 * The selection is a range of rows and columns of the page; it starts as the whole page.
 */
class TableDataGrid(columns: List<GridColumn>, val allRows: List<GridRow>, val pageSize: Int, private val tableFile: VirtualFile? = null) : DataGrid {
  private val model = object : GridModel {
    override val isUpdatingNow = false
    override val rows = allRows.take(pageSize)
    override val columns = columns
    override val rowCount get() = rows.size
    override val columnCount get() = columns.size
  }
  var selectedRows: IntRange = 0 until model.rowCount
  var selectedColumns: IntRange = 0 until model.columnCount
  val table = JTable(model.rows.map { r -> columns.indices.map { objectFormatter.objectToString(r.getValue(it)) }.toTypedArray() }.toTypedArray(), columns.map { it.name }.toTypedArray())
  /** The grid's component: it gives actions the grid, its table and the whole table's row count. */
  private val panel = object : JPanel(BorderLayout()), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) {
      sink[DatabaseDataKeys.DATA_GRID_KEY] = this@TableDataGrid
      sink[PlatformDataKeys.CONTEXT_COMPONENT] = table
      sink[DS_TABLE_DATA_KEY] = DSTableData(TableDataRetriever(allRows.size))
      tableFile?.let { sink[CommonDataKeys.VIRTUAL_FILE] = it }
    }
  }.apply { add(table, BorderLayout.CENTER) }

  override val visibleRowsCount get() = model.rowCount
  override val objectFormatter get() = FORMATTER
  override fun getDataModel(accessType: DataAccessType) = model
  override fun getPanel() = object : GridPanel { override fun getComponent() = panel }

  /** Selects rows and columns of the page by "R1-R2[:C1-C2]" (from 0, both ends included). */
  fun select(spec: String) {
    fun range(s: String) = s.split("-").map { it.trim().toInt() }.let { it.first()..it.last() }
    val parts = spec.split(":")
    selectedRows = range(parts[0])
    if (parts.size > 1) selectedColumns = range(parts[1])
    require(selectedRows.first >= 0 && selectedRows.last < model.rowCount && selectedColumns.first >= 0 && selectedColumns.last < model.columnCount) { "selection $spec is outside the page" }
  }

  companion object {
    private val FORMATTER = ObjectFormatter()

    /** A grid over rows of text; each column gets the narrowest type all its values fit (INTEGER, DOUBLE, else TEXT). */
    fun fromText(header: List<String>, records: List<List<String>>, pageSize: Int): TableDataGrid {
      val types = header.indices.map { i ->
        val values = records.mapNotNull { it.getOrNull(i)?.ifEmpty { null } }
        when {
          values.isNotEmpty() && values.all { it.toLongOrNull() != null } -> "INTEGER"
          values.isNotEmpty() && values.all { it.toDoubleOrNull() != null } -> "DOUBLE"
          else -> "TEXT"
        }
      }
      val rows = records.map { record ->
        DataRow(header.indices.map { i ->
          val v = record.getOrNull(i)?.ifEmpty { null }
          when (types[i]) { "INTEGER" -> v?.toLong(); "DOUBLE" -> v?.toDouble(); else -> v }
        })
      }
      return TableDataGrid(header.mapIndexed { i, name -> DataColumn(name, i, types[i]) }, rows, pageSize)
    }

    /** A grid over a .csv (or .tsv) file, its first record being the header. */
    fun fromCsv(text: String, tabs: Boolean, pageSize: Int): TableDataGrid {
      val records = (if (tabs) CsvFormats.TSV_FORMAT else CsvFormats.CSV_FORMAT).get().parse(text).filter { it != listOf("") }
      return fromText(records.firstOrNull().orEmpty(), records.drop(1), pageSize)
    }
  }
}

object GridUtil {
  /** The stand-in has every extractor, so there is no plug-in to suggest. */
  @JvmStatic fun suggestPlugin(extractorId: String): String? = null

  /** The selected cells of the grid, in the extractor's format. */
  @JvmStatic fun extractSelectedValuesForCopy(grid: DataGrid, extractor: DataExtractor): String {
    val model = grid.getDataModel(DataAccessType.DATA_WITH_MUTATIONS)
    val (rows, columns) = (grid as? TableDataGrid)?.let { it.selectedRows to it.selectedColumns } ?: ((0 until model.rowCount) to (0 until model.columnCount))
    return extractor.extract(columns.map { model.columns[it] }, rows.map { model.rows[it] })
  }
}
