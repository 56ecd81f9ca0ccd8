/*
 * Declares lookup and export of database tables by name, where schema and data source may be null.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

interface DatabaseLlmFacade {
  suspend fun findTables(tableName: String, schemaName: String?, dataSourceName: String?): List<TableInfo>

  suspend fun exportTable(
    tableName: String, schemaName: String?, dataSourceName: String?, formatId: String
  ): Boolean

  /**
   * Opens a dialog, so it must run on the event dispatch thread, unlike the suspend calls.
   */
  @RequiresEdt
  fun addDataSourcesAndSelectTablesDialog(project: Project, localDataSources: List<Any>)

}
