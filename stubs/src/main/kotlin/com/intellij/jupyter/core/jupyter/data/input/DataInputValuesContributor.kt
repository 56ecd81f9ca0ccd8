// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.data.input (the values contributor), written from this project's calls.
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Hands data-input cells the files, tables and data source names they may read. */
interface JupyterDataInputValuesContributorExtensionPoint {
  data class TableInfo(val dataSourceUniqueId: String, val dataSourceName: String, val objectPath: String, val name: String, val schema: String)

  fun getFiles(project: Project): List<VirtualFile>
  fun getTables(project: Project): List<TableInfo>
  fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String?
  fun getDataFileExtensions(): Set<String>
  suspend fun checkAndInstallDependenciesBeforeExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<JupyterDataInputValuesContributorExtensionPoint>("com.intellij.jupyter.dataInputValuesContributor")
  }
}
