/*
 * Converts a data-input cell that is backed by a database table into a SQL cell selecting all of
 * the table's columns. convertCell acts only when the editor's Jupyter support is initialized, the
 * cell is DATA_INPUT and the target type is SQL. replaceDataInputWithSql then resolves the table
 * from the cell's metadata, generates the SELECT with the data source's dialect and swaps the cell
 * with undo support. Any failed lookup returns false and leaves the cell untouched.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.dataspell.jupyter.customCells.sql.metadata.JupyterSqlVariableName
import com.intellij.dataspell.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.dataspell.jupyter.customCells.sql.metadata.setSqlMetadata
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.hasTableMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterDataInputToSqlCellConverter : NotebookCellConverter {
  override fun convertCell(task: NotebookCellConverterTask): Boolean {
    if (!task.editor.isJupyterInitialized) return false
    return when {
      JupyterCellLinesProvider.Util.getJupyterCellType(task.interval) == JupyterCellType.DATA_INPUT &&
      task.newType.getJupyterCellType() == JupyterCellType.SQL -> replaceDataInputWithSql(task)
      else -> false
    }
  }

  private fun replaceDataInputWithSql(task: NotebookCellConverterTask): Boolean {
    val editor = task.editor
    val interval = task.interval
    val project = editor.project ?: return false
    val notebook = editor.getNotebookFile().notebook
    val cell = notebook.getCellOrNull(interval.ordinal) ?: return false
    // Cells without table metadata, for instance those importing a file, cannot be converted.
    if (!cell.hasTableMetadata) return false
    val tableMetadata = cell.getDataInputTableMetadata() ?: return false
    val dataSourceId = tableMetadata.dataSourceUniqueId ?: return false
    val tableObjectPath = tableMetadata.tableObjectPath ?: return false
    // The stored object path is serialized text, and a value that cannot be deserialized stops the
    // conversion.
    val objectPath = ObjectPath.deserialize(tableObjectPath) ?: return false
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId) ?: return false
    val tablePsi = dataSource.findElement(objectPath) ?: return false
    val dataSourceName = dataSource.name
    val dialect = dataSource.dbms
    val dialectDmlGenerator = dialect.dmlGenerator()
    // The column selection is built for the data source's version and for a builder made for UI
    // execution in its dialect.
    val selectTask = tablePsi.allColumns()
                       .version(dataSource.version)
                       .build(DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, tablePsi))
    val statement = dialectDmlGenerator
                      .generate(selectTask)
                      .statement
    val jupyterCellLinesEditHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return false
    // The generated statement is wrapped as a code cell with "sql" as its language.
    val newCellText = jupyterCellLinesEditHelper.makeCell(statement, CellType.CODE, "sql") ?: return false
    // The replacement returns the intervals of the inserted cells, and each one is then tagged
    // below.
    val newCells = NotebookCellConverter.replaceCellWithUndoSupport(editor, newCellText, interval, NotebookCellLines.get(editor))
    for (newCellInterval in newCells) {
      val newCell = notebook.getCell(newCellInterval.ordinal)
      // Each new cell gets the data source name and a variable name unique within the current
      // notebook, so that name is generated fresh per cell.
      newCell.setSqlMetadata(SqlCellMetadata(dataSourceName,
                                             JupyterSqlVariableName.nameGenerator.makeUniqueName(editor.getNotebookFile().notebook)))
    }
    // true reports that this converter handled the change of type.
    return true
  }
}
