/*
 * Runs a Jupyter data-table input cell by building a SELECT over all columns of the table stored
 * in the cell's metadata and executing it through the SQL executor service, which returns Python
 * code. The kernel then runs that code as an ordinary cell task. doExecuteTask depends on
 * createPythonCode. A null result aborts the task, while configuration problems come back as
 * Python code that raises an exception, so they show up as cell output. Subclasses can change how
 * query results are consumed by overriding dataConsumerConfig.
 */
package com.intellij.dataspell.jupyter.customCells.data.input.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterDBSqlTaskData
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlDataConsumerConfig
import com.intellij.dataspell.jupyter.customCells.sql.run.JupyterSqlExecutorService
import com.intellij.dataspell.jupyter.customCells.sql.run.jupyterSqlData
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

open class JupyterDataTableInputCellTask(
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    // Null means abort. Error strings are not null, so they still run in the kernel and raise
    // there.
    val generatedPythonCode = createPythonCode() ?: return JupyterTaskExecutorResult.Aborted
    // createPythonCode has already returned null, and so aborted, when project was null.
    return JupyterKernelCellTask(cellPointer, notebookVirtualFile, project!!, generatedPythonCode).doExecuteTask(scope)
  }

  @VisibleForTesting
  suspend fun createPythonCode(): String? {
    // A missing cell, project or metadata returns null, which aborts silently, unlike the later
    // checks that produce a Python error.
    val cell = getCellByPointer(notebookVirtualFile.notebook, cellPointer)
                        ?: return null
    val project = project
                  ?: return null
    val metadata = cell.getDataInputTableMetadata()
                       ?: return null
    // From here, each missing or unresolvable piece returns code that raises a Python exception
    // with a localized message.
    val dataSourceUniqueId = metadata.dataSourceUniqueId
                             ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.data.source"))
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId)
                     ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.current.data.source.selection.error"))
    val tableObjectFqn = metadata.tableObjectPath
      ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.table"))
    // The same message covers three cases: no stored path, a path that cannot be deserialized, and
    // a path that resolves to no element in the data source.
    val tablePath = ObjectPath.deserialize(tableObjectFqn)
      ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.table"))
    val object_ = dataSource.findElement(tablePath)
      ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.table"))
    val variableName = metadata.variableName
      ?: return getErrorToExec(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.variable.name"))

    // Each task is stamped with a value generated from the notebook's SQL data, so it can be
    // compared with the last interruption.
    val dataSourceSqlTaskData = JupyterDBSqlTaskData(
      dataSource = dataSource,
      variableName = variableName,
      creationTime = notebookVirtualFile.jupyterSqlData.time.generateNew()
    )

    // A task stamped before the last recorded interruption is dropped: null makes doExecuteTask
    // abort instead of running stale work.
    if (dataSourceSqlTaskData.creationTime < notebookVirtualFile.jupyterSqlData.lastInterruptedTime.value) {
      return null
    }

    // The executor service needs the local data source rather than the PSI one found above.
    val dbDataSource = DataSourceFun.getLocalDataSource(dataSource)
                       ?: return getErrorToExec("Local Data Source is null")
    val dbms = dataSource.dbms
    val dmlHelper = dmlGenerator(dbms)

    // The statement selects all columns of the resolved object and is generated for this data
    // source's DBMS and version.
    val options = allColumns(object_).version(dataSource.version)
    val ddlBuilder = DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, object_)
    val dmlTask = options.build(ddlBuilder)
    // The cast assumes the generator returns a SELECT result for an all-columns request. Any other
    // result type throws ClassCastException.
    val dmlTaskResult = dmlHelper.generate(dmlTask) as SelectGenerationResult
    val sqlString = dmlTaskResult.statement

    val jupyterSqlExecutorService = project.serviceAsync<JupyterSqlExecutorService>()
    // The service turns the SQL into Python code for the kernel. A null reply becomes raising
    // code, so the user sees a message.
    return jupyterSqlExecutorService.processSqlRequest(
      dbDataSource,
      sqlString,
      dataSourceSqlTaskData,
      notebookVirtualFile,
      dataConsumerConfig
    ) ?: getErrorToExec("Process sql request returned null")
  }

  /**
   * Wraps the message in Python code that raises it when the kernel executes it.
   */
  private fun getErrorToExec(errorMessage: String): String {
    return JupyterCodeWrapper.raisePythonException(errorMessage)
  }

  /**
   * Subclasses override this to change how the query result is consumed. The default comes from
   * defaultConfig.
   */
  open val dataConsumerConfig: JupyterSqlDataConsumerConfig
    get() = JupyterSqlDataConsumerConfig.defaultConfig
}
