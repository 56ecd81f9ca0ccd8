/*
 * Declares table lookup and export by table, schema and data source names, where schema and data
 * source may be null. It also has two methods marked as requiring the EDT.
 */
package com.intellij.dataspell.llm

import com.intellij.database.model.DasDataSource
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

interface DatabaseLlmFacade {

  suspend fun findTables(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?,
  ): List<TableInfo>

  suspend fun exportTable(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?,
    formatId: String,
  ): Boolean

  @RequiresEdt
  fun addDataSourceAndSelectTables(project: Project, localDataSources: List<DasDataSource>): List<DasDataSource>

  @RequiresEdt
  fun selectTables(project: Project): Boolean
}
