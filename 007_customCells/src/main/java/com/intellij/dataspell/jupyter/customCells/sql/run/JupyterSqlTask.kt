/*
 * Runs one notebook SQL cell by turning its SQL into Python and running that Python in the kernel.
 * First it makes sure pandas and duckdb are present in the notebook's Python SDK. Then it reads
 * the cell's SQL metadata and picks one of two paths: a named data source goes through the
 * project's SQL executor service, and no data source gives a DataFrame query. The resulting code
 * runs through a kernel cell task that shares this task's cell pointer. Setup errors become Python
 * code that raises an exception, so they show up as cell output instead of a task failure.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.sql.fus.DSSQLCellDataProviderCollector
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadataOrDefault
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackagesBackground
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import kotlinx.coroutines.CoroutineScope

open class JupyterSqlTask(
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
  val sqlCode: String
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {

  /**
   * The task aborts if the project is gone or the cell pointer no longer resolves. Blank SQL
   * succeeds at once, before any package check or code generation.
   */
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult? {
    val currentProject = project ?: return JupyterTaskExecutorResult.Aborted
    val cellInterval = cellPointer.get() ?: return JupyterTaskExecutorResult.Aborted
    if (sqlCode.isBlank()) return JupyterTaskExecutorResult.FinishedSuccessfully

    checkAndInstallPythonPackages()
    val pythonCode = createPythonCode(cellInterval, currentProject)
    return if (pythonCode.isBlank()) {
      // Nothing left to run in the kernel
      JupyterTaskExecutorResult.FinishedSuccessfully
    } else {
      runPythonTask(scope, pythonCode)
    }
  }

  /**
   * Metadata decides the path, and a missing variable name wins over everything else. For example,
   * a name with a null data source takes the DataFrame branch. A data source name that matches no
   * database yields raising code and creates no task data.
   */
  private suspend fun createPythonCode(cellInterval: NotebookCellLines.Interval, project: Project): String {
    val cell = notebookVirtualFile.notebook.getCell(cellInterval.ordinal)
    val sqlMetadata = cell.sqlMetadataOrDefault
    val dataSourceName = sqlMetadata.dataSourceName
    val sqlVariableName = sqlMetadata.variableName
    if (sqlVariableName == null) {
      return createError(JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.variable.name"))
    }
    val taskData: JupyterSqlTaskData
    if (dataSourceName == null) {
      // A fresh unique name is drawn on each run, in both branches. This happens only after the
      // checks that can return early.
      val uniqueName = notebookVirtualFile.jupyterSqlData.time.generateNew()
      taskData = JupyterDataFrameSqlTaskData(sqlVariableName, uniqueName)
    } else {
      val dataSource = findDataBaseByName(project, dataSourceName)
                       ?: return createError(
                         JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error",
                                                          dataSourceName))
      val uniqueName = notebookVirtualFile.jupyterSqlData.time.generateNew()

      taskData = JupyterDBSqlTaskData(dataSource, sqlVariableName, uniqueName)
    }
    // Only runs that reach a task data object are logged. Metadata and lookup errors have already
    // returned.
    DSSQLCellDataProviderCollector.logSqlCellStarted(taskData.javaClass)
    return when (taskData) {
      is JupyterDBSqlTaskData -> {
        // A data source with no local counterpart yields a raised Python error.
        val localDataSource = DataSourceFun.getLocalDataSource(taskData.dataSource)
                              ?: return createError("no localDataSource")

        val sqlExecutor = project.serviceAsync<JupyterSqlExecutorService>()

        // A null result from the executor becomes an empty string. The caller treats that as
        // nothing to run and finishes successfully.
        sqlExecutor.processSqlRequest(localDataSource,
                                      sqlCode,
                                      taskData,
                                      notebookVirtualFile,
                                      dataConsumerConfig)
        ?: ""
      }
      is JupyterDataFrameSqlTaskData -> {
        generateSqlToDataFrame(sqlCode, taskData.variableName)
      }
    }
  }

  private suspend fun runPythonTask(scope: CoroutineScope, pythonCode: String): JupyterTaskExecutorResult? {
    // The non-null assertion relies on the project check done in doExecuteTask, which is the only
    // caller.
    val pythonTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project!!, pythonCode)
    return pythonTask.doExecuteTask(scope)
  }

  /**
   * The message is turned into Python code instead of being thrown, so the kernel shows the error
   * when the code runs.
   */
  private fun createError(errorMessage: String) = JupyterCodeWrapper.raisePythonException(errorMessage)

  /**
   * Nothing happens when there is no project, no PSI file for the notebook, or no Python SDK.
   */
  private suspend fun checkAndInstallPythonPackages() {
    val currentProject = project ?: return

    val sdk = readAction {
      val psiFile = PsiManager.getInstance(currentProject).findFile(notebookVirtualFile.file) ?: return@readAction null
      PythonSdkUtil.findPythonSdk(psiFile)
    } ?: return
    val pandasInstalled =
      PythonPackageManager.forSdk(currentProject, sdk).hasInstalledPackage(PANDAS_PACKAGE)
    val duckdbInstalled =
      PythonPackageManager.forSdk(currentProject, sdk).hasInstalledPackage(DUCKDB_PACKAGE)


    // Both packages are requested together whenever either one is missing.
    if (!pandasInstalled || !duckdbInstalled) {
      PythonPackageManagerUI.forSdk(currentProject, sdk).installPackagesBackground(listOf(PANDAS_PACKAGE, DUCKDB_PACKAGE))
    }
  }

  /**
   * The open getter lets subclasses change the config handed to the SQL executor.
   */
  protected open val dataConsumerConfig: JupyterSqlDataConsumerConfig
    get() = JupyterSqlDataConsumerConfig.defaultConfig

  companion object {
    private const val PANDAS_PACKAGE = "pandas"
    private const val DUCKDB_PACKAGE = "duckdb"
  }
}
