/*
 * Looks up database tables by table name across the project's data sources, with optional schema
 * and data source filters, and either describes them or passes them to an export dialog. Both
 * findTables and exportTable start from findDasTables. That method keeps only the data sources
 * that have at least one matching table. findTables turns each match into a TableInfo. exportTable
 * resolves the matches to DbTable elements and runs the dump dialog on the EDT. The last two
 * methods delegate directly to tool-window dialogs.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.model.DasDataSource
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

class DatabaseLlmFacadeImpl(private val project: Project) : DatabaseLlmFacade {
  override suspend fun findTables(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?,
  ): List<TableInfo> {
    val result = mutableListOf<TableInfo>()
    val dataSourcesWithTables = findDasTables(tableName, schemaName, dataSourceName)

    dataSourcesWithTables.forEach { (dataSource, tables) ->
      tables.forEach { table ->
        val tableSchema = DasUtil.getSchema(table)
        // A table whose basic element or object path can't be resolved is left out, so the result
        // can be shorter than the number of matches.
        val objectPath = DasObjectFun.getBasicElement(table)?.let { ModelFun.getObjectPath(it) }
        if (objectPath != null) {
          result.add(TableInfo(dataSource.uniqueId,
                               objectPath.serialize(),
                               table.name,
                               tableSchema,
                               QNameUtil.getQualifiedName(table),
                               dataSource.dbms.icon,
                               dataSource.name,
                               dataSource.dbms.name))
        }
      }
    }
    return result
  }

  override suspend fun exportTable(
    tableName: String,
    schemaName: String?,
    dataSourceName: String?,
    formatId: String,
  ): Boolean {
    val dataSourcesWithTables = findDasTables(tableName, schemaName, dataSourceName)
    // When nothing matches, no dialog is built and the export reports false.
    if (dataSourcesWithTables.isEmpty()) return false

    val dbTables: MutableList<DbTable> = mutableListOf()
    dataSourcesWithTables.forEach { (dataSource, tables) ->
      tables.forEach { dbDataSource ->
        DbImplUtilCore.findElement(project, dataSource, dbDataSource)?.let {
          if (it is DbTable) {
            dbTables.add(it)
          }
        }
      }
    }

    val source = DbTablesSource(dbTables.asJBIterable())

    // The dialog is created and confirmed on the EDT. When its OK action is disabled for this
    // source and format, it returns false without performing anything.
    return withContext(Dispatchers.EDT) {
      val dumpDialog = DataSpellDumpDataDialog(project = project, source = source, defaultExtractorFactoryId = formatId)

      if (!dumpDialog.isOKActionEnabled()) {
        return@withContext false
      }

      dumpDialog.performOKAction()
      return@withContext true
    }
  }

  private fun findDasTables(tableName: String, schemaName: String?, dataSourceName: String?): Map<DbDataSource, JBIterable<out DasTable>> {
    val dataSources = DbPsiFacade.getInstance(project).dataSources.let {
      // A null name keeps every data source. Otherwise names compare case-insensitively, so a
      // filter of "Sales" also matches a source named "sales".
      if (dataSourceName != null) {
        it.filter { dataSource -> dataSource.name.equals(dataSourceName, ignoreCase = true) }
      }
      else it
    }
    val result = mutableMapOf<DbDataSource, JBIterable<out DasTable>>()
    dataSources.forEach { dataSource ->
      val tables = DasUtil.getTables(dataSource)
      val tablesForSchemaName = tables.filter { table ->
        schemaName == null || DasUtil.getSchema(table).equals(schemaName, true)
      }
      val tablesAfterName = tablesForSchemaName.filter { table ->
        table.name.equals(tableName, ignoreCase = true)
      }
      if (!tablesAfterName.isEmpty) {
        result[dataSource] = tablesAfterName
      }
    }
    return result
  }

  override fun addDataSourceAndSelectTables(project: Project, localDataSources: List<DasDataSource>): List<DasDataSource> {
    return DataSpellDataToolWindowUtils.addDataSourcesAndSelectTablesDialog(project, localDataSources)
  }

  override fun selectTables(project: Project): Boolean {
    val addedTables = DataSpellDataToolWindowUtils.selectTablesDialog(project)
    // True only when the dialog reports at least one added table.
    return !addedTables.isEmpty()
  }
}
