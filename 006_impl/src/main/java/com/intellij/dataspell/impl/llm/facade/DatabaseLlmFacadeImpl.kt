/*
 * Finds tables by name across the project's database data sources and exports them for the LLM
 * facade. Both operations share findDasTables, which filters data sources by name and tables by
 * schema and name, all case-insensitively. findTables turns each match into a TableInfo record.
 * exportTable resolves the matches to PSI tables and confirms DataSpellDumpDataDialog on the EDT.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.model.DasObjectFun
import com.intellij.database.model.DasTable
import com.intellij.database.model.ModelFun
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.psi.DbTable
import com.intellij.database.run.actions.DbTablesSource
import com.intellij.database.util.DasUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.QNameUtil
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.DataSpellDataToolWindowUtils
import com.intellij.dataspell.llm.DatabaseLlmFacade
import com.intellij.dataspell.llm.TableInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.asJBIterable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DatabaseLlmFacadeImpl(private val project: Project) : DatabaseLlmFacade {
  override suspend fun findTables(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?
  ): List<TableInfo> {
    val result = mutableListOf<TableInfo>()

    val dataSourcesWithTables = findDasTables(tableName, schemaName, dataSourceName)
    // Results follow data source order, then table order within each source.
    for ((dataSource, tables) in dataSourcesWithTables) {
      for (table in tables) {
        val tableSchema = DasUtil.getSchema(table)
        // A table with no basic element or object path is skipped rather than failing the whole
        // search.
        val objectPath = DasObjectFun.getBasicElement(table)?.let { ModelFun.getObjectPath(it) } ?: continue
        result += TableInfo(
          uniqueId = dataSource.uniqueId,
          objectAbsolutePath = objectPath.serialize(),
          tableName = table.name,
          schemaName = tableSchema,
          qualifiedName = QNameUtil.getQualifiedName(table),
          icon = dataSource.dbms.icon,
          dataSource = dataSource.name,
          dataSourceType = dataSource.dbms.name
        )
      }
    }

    return result
  }

  override suspend fun exportTable(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?,
    formatId: String
  ): Boolean {
    // A null schema or data source name matches all of them, so one call may export same-named
    // tables from several sources together.
    val dataSourcesWithTables = findDasTables(tableName, schemaName, dataSourceName)
    if (dataSourcesWithTables.isEmpty()) {
      return false
    }

    // Matches that don't resolve to a DbTable are left out of the export.
    val dbTables = dataSourcesWithTables
      .flatMap { (dataSource, tables) ->
        tables.mapNotNull { table ->
          DbImplUtilCore.findElement(project, dataSource, table) as? DbTable
        }
      }

    val source = DbTablesSource(dbTables.asJBIterable())

    return withContext(Dispatchers.EDT) {
      val dumpDialog = DataSpellDumpDataDialog(project, source, formatId)

      // The dialog reports false when formatId names no extractor, and then nothing is exported.
      if (!dumpDialog.isOKActionEnabled) {
        return@withContext false
      }

      dumpDialog.performOKAction()
      return@withContext true
    }
  }

  /**
   * Maps each matching data source to its non-empty matching tables, so an empty map means nothing
   * was found. For example, tableName "orders" with a null schemaName matches ORDERS in every
   * schema of every source.
   */
  private fun findDasTables(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?
  ): Map<DbDataSource, JBIterable<out DasTable>> {
    val dbPsiFacade = DbPsiFacade.getInstance(project)
    val dataSources: List<DbDataSource> = dbPsiFacade.dataSources
    val result = mutableMapOf<DbDataSource, JBIterable<out DasTable>>()

    val filteredDataSources = if (dataSourceName != null) {
      dataSources.filter { it.name.equals(dataSourceName, true) }
    }
    else dataSources

    for (dataSource in filteredDataSources) {
      val tables = DasUtil.getTables(dataSource)
        .filter { if (schemaName != null) DasUtil.getSchema(it).equals(schemaName, true) else true }
        .filter { it.name.equals(tableName, true) }

      if (!tables.isEmpty) {
        result[dataSource] = tables
      }
    }

    return result
  }

  override fun addDataSourcesAndSelectTablesDialog(project: Project, localDataSources: List<Any>) {
    @Suppress("UNCHECKED_CAST")
    val dataSources = localDataSources as? List<Pair<String, Int?>> ?: return
    DataSpellDataToolWindowUtils.addDataSourcesAndSelectTablesDialog(project, dataSources)
  }
}
