/*
 * Supplies Jupyter data inputs from the project's workspace context: the registered files, the
 * tables that can still be resolved, and data source names looked up by unique id. Each call reads
 * the service's current lists fresh. Table entries are resolved through the database PSI facade
 * before they are reported.
 */
package com.intellij.dataspell.impl.jupyter

import com.intellij.database.model.DasObject
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.FileDescriptor
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputValuesContributorExtensionPoint
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private class DataSpellJupyterDataInputValuesContributorExtension : JupyterDataInputValuesContributorExtensionPoint {
  override fun getFiles(project: Project): List<VirtualFile> {
    // Files whose pointer no longer resolves to a VirtualFile are dropped by mapNotNull.
    return DataSpellWorkspaceContextService.getInstance(project).files.mapNotNull { (it as FileDescriptor).filePointer.file }
  }

  override fun getTables(project: Project): List<TableInfo> {
    return DataSpellWorkspaceContextService.getInstance(project).tables.mapNotNull {
      it as TableDescriptor
      // Tables whose data source or element can no longer be resolved are skipped
      val dataSource = DbPsiFacade.getInstance(project).findDataSource(it.dataSourceUniqueId) ?: return@mapNotNull null
      val objPsi = dataSource.findElement(it.objectPath) ?: return@mapNotNull null

      // TableInfo gets the unique id, the data source's display name, the serialized object path,
      // the element's name and its schema.
      TableInfo(it.dataSourceUniqueId, dataSource.name, it.objectPath.serialize(), objPsi.name, DasUtil.getSchema(objPsi as DasObject))
    }
  }

  /**
   * Returns null when no data source with that id exists.
   */
  override fun getNameOfDataSource(project: Project, dataSourceUniqueId: String): String? {
    return DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId)?.name
  }
}
