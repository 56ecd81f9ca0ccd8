/*
 * Gives the Jupyter data-input feature its workspace files and database tables, data-source names,
 * known data file extensions and a dependency check run before execution. Files and tables come
 * from DataSpellWorkspaceContextService, and each table is resolved through DbPsiFacade into a
 * TableInfo. Before a notebook runs, pandas is installed in the background for the notebook's
 * Python SDK if it is missing.
 */
package com.intellij.dataspell.impl.jupyter

import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.toolwindow.DataSpellDataFormats
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint.TableInfo
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.management.PythonPackageManager
import com.jetbrains.python.packaging.management.hasInstalledPackage
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.installPackagesBackground
import com.jetbrains.python.sdk.PythonSdkUtil

internal class DataSpellJupyterDataInputValuesContributorExtension : JupyterDataInputValuesContributorExtensionPoint {

  override fun getFiles(project: Project): List<VirtualFile> {
    // Files whose pointer no longer resolves to a file are dropped from the result.
    return DataSpellWorkspaceContextService.getInstance(project)
      .files.mapNotNull { it.filePointer.file }
  }

  override fun getTables(project: Project): List<TableInfo> {
    return DataSpellWorkspaceContextService.getInstance(project)
      .tables.mapNotNull {
        // A table is skipped when its data source or its object path no longer resolves, so the
        // list can be shorter than the workspace's table list.
        val dataSource = DbPsiFacade.getInstance(project).findDataSource(it.dataSourceUniqueId) ?: return@mapNotNull null
        val element = dataSource.findElement(it.objectPath) ?: return@mapNotNull null
        val schema = DasUtil.getSchema(element)
        TableInfo(it.dataSourceUniqueId, dataSource.name, it.objectPath.serialize(), element.name, schema)
      }
  }

  override fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String? {
    return DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId)?.name
  }

  override fun getDataFileExtensions(): Set<String> {
    return DataSpellDataFormats.allFormats
  }

  override suspend fun checkAndInstallDependenciesBeforeExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    // The PSI lookup runs inside a read action; if the notebook has no PSI file or no Python SDK,
    // nothing is checked or installed.
    val sdk = readAction {
      PsiManager.getInstance(project).findFile(notebookVirtualFile.file)?.let { PythonSdkUtil.findPythonSdk(it) }
    } ?: return

    val pythonPackageManager = PythonPackageManager.forSdk(project, sdk)
    // An installed pandas ends the check, so no install is started again.
    if (pythonPackageManager.hasInstalledPackage(PANDAS_PACKAGE)) {
      return
    }

    PythonPackageManagerUI.forSdk(project, sdk).installPackagesBackground(listOf(PANDAS_PACKAGE))
  }

  companion object {
    private const val PANDAS_PACKAGE = "pandas"
  }
}
