/*
 * Replaces a data input cell that is linked to a database table with a SQL cell whose text selects
 * every column of that table. The stored data source id and table path are resolved through the
 * project's data sources, a SELECT statement is generated for that database, and the cell is
 * swapped with undo support. Each resulting cell then gets SQL metadata naming the data source and
 * a fresh variable, and the notebook is marked changed.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.database.model.DasObject
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.dataspell.jupyter.customCells.sql.metadata.JupyterSqlVariableName
import com.intellij.dataspell.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadata
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.hasTableMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/* Converts data input cell to SQL cell that selects data from table connected to data input cell */
class JupyterDataInputToSqlCellConverter : NotebookCellConverter {

  override fun convertCell(task: NotebookCellConverterTask): Boolean {
    // Nothing is converted until the Jupyter editor is set up; false reports the conversion as not
    // done.
    if (!task.editor.isJupyterInitialized()) return false

    // The checks short-circuit, so the replacement is attempted only when a data input cell is
    // being turned into SQL.
    return JupyterCellLinesProvider.Util.getJupyterCellType(task.interval) == JupyterCellType.DATA_INPUT
           && task.newType == JupyterCellType.SQL
           && replaceDataInputWithSql(task)
  }

  private fun replaceDataInputWithSql(task: NotebookCellConverterTask): Boolean {
    val editor = task.editor
    val interval = task.interval
    val project = editor.project ?: return false
    val notebook = editor.getNotebookFile().notebook
    val cell = notebook.getCellOrNull(interval.ordinal) ?: return false
    // Each link in the chain can be absent: no table metadata, no data source id, no stored table
    // path, an unknown data source or a table not found all return false and leave the cell as it
    // was.
    if (!cell.hasTableMetadata) return false
    val tableMetadata = cell.getDataInputTableMetadata() ?: return false
    val dataSourceId = tableMetadata.dataSourceUniqueId ?: return false
    // A missing path string and a path that cannot be deserialized both end the conversion.
    val tableObjectPath = ObjectPath.deserialize(tableMetadata.tableObjectPath ?: return false) ?: return false
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId) ?: return false
    val table = dataSource.findElement(tableObjectPath) as? DasObject ?: return false
    val dataSourceName = dataSource.name

    val statement = run {
      val dbms = dataSource.dbms
      // The builder selects all columns of the table and is tuned to the data source's version,
      // then generated with the database's own generator.
      val selectBuilder = allColumns(table).version(dataSource.version)
      val uiExecutionBuilder = DbImplUtilCore.createBuilderForUIExec(dbms, table)
      val query = dmlGenerator(dbms).generate<SelectGenerationResult>(selectBuilder.build(uiExecutionBuilder))
      (query as SelectGenerationResult).statement
    }

    val newCellLines = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(statement, CellType.CODE, "sql") ?: return false
    // The swap is made undoable; each result carries the ordinal of a cell created from the new
    // lines.
    val replaceCellResults = NotebookCellConverter.replaceCellWithUndoSupport(editor, newCellLines, interval, NotebookCellLines.get(editor))
    replaceCellResults.forEach {
      val newCell = notebook.getCell(it.ordinal)
      // A new name, unique within the notebook, is generated for every created cell.
      val variableName = JupyterSqlVariableName.nameGenerator.makeUniqueName(notebook)
      newCell.sqlMetadata = SqlCellMetadata(dataSourceName, variableName)
    }
    // Listeners are told of the change only after all new cells carry their SQL metadata.
    notifyNotebookChanged(notebook)
    return true
  }
}
