/*
 * Connects the project's workspace context (attached files and database tables) to an LLM-facing
 * interface. It lists what is attached, adds and detaches entries (detaching with undo support),
 * navigates to a table, and builds a text prompt that describes a table. For the preview it
 * resolves the data source and table from serialized ids and generates a SELECT of all columns. It
 * runs that query in a detached coroutine on its own session, collects results through a consumer
 * on the client's message bus, renders them as CSV and trims rows to fit a token budget. Lookups
 * that fail are skipped or give an empty result rather than an error.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridRow
import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.BaseObjectFormatter
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.GridExtractorsUtilCore
import com.intellij.database.extractors.builder
import com.intellij.database.model.DasObject
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.settings.CsvSettings
import com.intellij.database.util.DasUtil
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.ObjectPaths
import com.intellij.database.util.Out
import com.intellij.database.util.QNameUtil
import com.intellij.database.view.DbNavigationUtils
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.dataspell.impl.data.removeWithUndoSupport
import com.intellij.dataspell.llm.ConnectedData
import com.intellij.dataspell.llm.DataSpellWorkspaceContextLlmFacade
import com.intellij.dataspell.llm.TableInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.io.computeDetached
import kotlinx.coroutines.CoroutineName
import org.jetbrains.concurrency.Promises
import java.nio.file.Path
import java.util.stream.IntStream

internal class DataSpellWorkspaceContextLlmFacadeImpl(private val project: Project) : DataSpellWorkspaceContextLlmFacade {
  companion object {
    /**
     * Maximum number of rows requested for a table preview
     */
    private const val DEFAULT_NUMBER_OF_ROWS = 100

    /**
     * Read from the registry on every access, with a default of 5000 and a range of 0 to
     * Int.MAX_VALUE. extractTableData uses only 90% of this value.
     */
    val tokenLimit: Int
      get() = Registry.intValue("ds.data.attached.table.token.limit", 5000, 0, Int.MAX_VALUE)
  }

  /**
   * Files whose pointer no longer resolves are dropped. So are tables whose data source, element
   * or local data source can't be found. The result can therefore list fewer entries than the
   * context service holds.
   */
  override fun getConnectedData(): ConnectedData {
    val contextService = DataSpellWorkspaceContextService.getInstance(project)
    val files = contextService.files.mapNotNull { it.filePointer.file }
    val tables = contextService.tables.mapNotNull { tableDescriptor ->
      val dataSource: DbDataSource = DbPsiFacade.getInstance(project).findDataSource(tableDescriptor.dataSourceUniqueId) ?: return@mapNotNull null
      val element = dataSource.findElement(tableDescriptor.objectPath) ?: return@mapNotNull null
      val localDataSource: LocalDataSource = DataSourceFun.getLocalDataSource(dataSource) ?: return@mapNotNull null
      // The object path is serialized back to a string. navigateTo, getTablePreview and
      // detachTable parse or compare this same form, so a TableInfo returned here can be passed
      // back to them.
      TableInfo(tableDescriptor.dataSourceUniqueId, tableDescriptor.objectPath.serialize(), element.name, DasUtil.getSchema(element), QNameUtil.getQualifiedName(element), localDataSource.icon, dataSource.name, dataSource.dbms.displayName)
    }
    return ConnectedData(files, tables)
  }

  /**
   * Does nothing when the path can't be deserialized or the data source or table can't be found.
   */
  override fun navigateTo(dataSourceUniqueId: String, tableObjectPath: String) {
    val dasTableObjectPath = ObjectPath.deserialize(tableObjectPath) ?: return
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId) ?: return
    val dasTable = dataSource.findElement(dasTableObjectPath) ?: return
    DbNavigationUtils.navigateToData(dasTable, true)
  }

  /**
   * Returns an empty string, not an exception, when the data source, path, table or local data
   * source can't be resolved. The column description comes from metadata alone, so it is present
   * even when no rows can be loaded.
   */
  override suspend fun getTablePreview(dataSourceUniqueId: String, tableObjectPathString: String, tokenCounter: (String) -> Int): String {
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId) ?: return ""
    val tableObjectPath = ObjectPath.deserialize(tableObjectPathString) ?: return ""
    val dasTable = dataSource.findElement(tableObjectPath) ?: return ""
    val localDataSource = DataSourceFun.getLocalDataSource(dataSource) ?: return ""
    val columns = DasUtil.getColumns(dasTable)
    // For example, two columns give the line "2 columns. Description:" followed by one indented
    // Name/Type line per column.
    val columnsDescription = columns.joinToString(separator = "\n", prefix = "${columns.size()} columns. Description:\n") {
      "  Name '${it.name}', Type '${it.dasType.description}'"
    }
    val preview: TablePreview = extractTableData(project, dasTable, dataSource, localDataSource, tokenCounter)
    return makeDataPreview(preview, dasTable, dataSource, columnsDescription)
  }

  private fun makeDataPreview(preview: TablePreview, dasTable: DbElement, dataSource: DbDataSource, columnsDescription: String): String {
    // The preview is null only when no extractor could be created. An empty table arrives as
    // TablePreview(0, ""), goes to the else branch and reads "The table has 0 rows." with empty
    // content.
    return if (preview.preview == null) {
      """
        |This information is related to the table ${dasTable.name} from the data source with name ${dataSource.name}.
        |If the user asks for the table content, you can use this information.
        |The table is from ${dataSource.dbms.displayName} database.
        |The table has ${preview.numberOfRows ?: "unknown number of"} rows.
        |
        |$columnsDescription
        |
        |The IDE was not able to load the data for the table ${dasTable.name}
      """.trimMargin()
    }
    else {
      // A null count means the fetch hit the row cap or rows were cut for the token limit. The
      // prompt then warns that only some rows may be shown.
      val rowsLoadedInfo = if (preview.numberOfRows != null) {
        if (preview.numberOfRows > DEFAULT_NUMBER_OF_ROWS) {
          "The table originally has ${preview.numberOfRows} rows, but only $DEFAULT_NUMBER_OF_ROWS was loaded."
        }
        else {
          "The table has ${preview.numberOfRows} rows."
        }
      }
      else {
        "The table has unknown number of rows, and the content below may show only some of them."
      }
      """
        |This information is related to the table ${dasTable.name} from the data source with name ${dataSource.name}.
        |If the user asks for the table content, you can use this information.
        |The table is from ${dataSource.dbms.displayName} database.
        |$columnsDescription
        |
        |Now there'll be a table content, converted in CSV format.
        |Do not respond that the data is in CSV, pretend that it's read from the database directly.
        |The first line is the column names.
        |If table content is requested, show it as a markdown table.
        |$rowsLoadedInfo
        |
        |Content:
        |
        |${preview.preview}
    """.trimMargin()
    }
  }

  /**
   * The SELECT statement is generated before the detached block, so only the session work runs
   * inside it.
   */
  @Suppress("UnstableApiUsage", "ForbiddenInSuspendContextFunction")
  private suspend fun extractTableData(project: Project, dasTable: DbElement, dataSource: DbDataSource, localDataSource: LocalDataSource, tokenCounter: (String) -> Int): TablePreview {
    val numberOfRows = DEFAULT_NUMBER_OF_ROWS
    val dbms = dataSource.dbms
    val dmlGenerator = dmlGenerator(dbms)
    // Passing the data source version lets the generator build the statement for that server
    // version.
    val selectGenerationTaskBuilder = allColumns(dasTable as DasObject)
      .version(dataSource.version)
    val selectDdlGeneratorBuilder = DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, dasTable)
    val selectGenerationTask = selectGenerationTaskBuilder.build(selectDdlGeneratorBuilder)
    val generationResult = dmlGenerator.generate(selectGenerationTask)
    // The cast assumes an all-columns task always yields a SelectGenerationResult.
    val query = (generationResult as SelectGenerationResult).statement

    // The last expression of this block becomes the returned TablePreview.
    return computeDetached(CoroutineName("DataSpell: Detached run for requesting table preview")) {
      val facade = DatabaseSessionManager.getFacade(
        project,
        localDataSource,
        null,
        null,
        false,
        null,
        DGDepartment.RunConfigurationRunner("DataSpell")
      )
      // The session is looked up under the fixed name "DataSpell-AI" for this local data source.
      val session = DatabaseSessionManager.getSession(project, localDataSource, "DataSpell-AI")
      val client = facade.client(session)
      // Switches the session to the table's search path before the query is sent, but only when an
      // auto-switch path exists.
      switchSchema(dasTable, dataSource, client)

      // numberOfRows (100) goes into the request. Later, rows.size >= numberOfRows treats reaching
      // it as a truncated fetch.
      val sqlRequest = DataRequest.newRequest(client, query, 0, 0, numberOfRows, 0, 0)
      val consumer = DataGridConsumer()
      try {
        // The consumer is registered before the request is processed so that it receives the
        // columns and rows.
        client.messageBus.addConsumer(consumer)
        client.messageBus.dataProducer.processRequest(sqlRequest)
        // After the await, the consumer's lists hold everything the request produced.
        Promises.await(sqlRequest.promise)
      }
      catch (e: Throwable) {
        // This block disposes the client only on failure, and the finally below handles the
        // success path. With two try blocks the client is disposed once either way.
        Disposer.dispose(client)
        throw e
      }
      try {
        val columns = consumer.collectedColumns
        val rows = consumer.collectedRows
        // No columns or no rows gives a count of 0 and an empty preview, not an error.
        if (columns.isEmpty() || rows.isEmpty()) {
          TablePreview(0, "")
        }
        else {
          val dataExtractorFactory = DataExtractorFactories.getDefault(CsvSettings.getSettings())
          // Column header on and row header off make the first CSV line the column names, as the
          // prompt text states.
          val extractionConfig = builder().setAddRowHeader(false).setAddColumnHeader(true).build()
          val formatter = BaseObjectFormatter()
          val config = BaseExtractorConfig(formatter, project)
          val extractor = dataExtractorFactory.createExtractor(config)
          // Without an extractor the preview is null, which makeDataPreview renders as "not able
          // to load the data".
          if (extractor == null) {
            TablePreview(rows.size, null)
          }
          else {
            val out = Out.Readable()
            // The index array selects every column, from 0 to columns.size - 1, in order.
            GridExtractorsUtilCore.extract(out, extractionConfig, columns, extractor, rows, *IntStream.range(0, columns.size).toArray())
            var tablePreviewString = out.string

            // With the default limit of 5000 this gives 4500, leaving some margin.
            val adjustedTokenLimit = (tokenLimit * 0.9).toInt()
            val adjustedNumberOfRows = adjustMessageSize(tablePreviewString, adjustedTokenLimit, rows.size, tokenCounter)
            // Re-extracts with only the first adjustedNumberOfRows rows, so the CSV matches the
            // trimmed count.
            if (adjustedNumberOfRows != numberOfRows) {
              val newOut = Out.Readable()
              GridExtractorsUtilCore.extract(newOut, extractionConfig, columns, extractor, rows.take(adjustedNumberOfRows), *IntStream.range(0, columns.size).toArray())
              tablePreviewString = newOut.string
            }

            // The count is reported as unknown when the fetch limit was reached or rows were
            // dropped for the token limit, so the prompt can say that only part was loaded.
            TablePreview(if (rows.size >= numberOfRows || adjustedNumberOfRows < rows.size) null else rows.size, tablePreviewString)
          }
        }
      }
      finally {
        // Runs on every path that reached this try, including the empty-result and no-extractor
        // cases.
        Disposer.dispose(client)
      }
    }
  }

  /**
   * Returns without sending anything when there is no search-path object, no local data source or
   * no auto-switch path.
   */
  private suspend fun switchSchema(dasTable: DbElement, dataSource: DbDataSource, client: VisibleDatabaseSessionClient) {
    val dbms = dataSource.dbms
    val dialect = DbImplUtil.getDatabaseDialect(dbms)
    val dasModelObject = DbImplUtilCore.getSearchPathObject(dialect, dasTable as DasObject) ?: return
    val localDataSource = DbImplUtil.getMaybeLocalDataSource(dataSource) ?: return
    val schemaToSwitchTo = DbImplUtil.getAutoSwitchPath(localDataSource, ObjectPaths.searchPathOf(dasModelObject)) ?: return
    val schemaSwitchRequest = DataRequest.newSchemaSwitchRequest(client, schemaToSwitchTo, false)
    client.messageBus.dataProducer.processRequest(schemaSwitchRequest)
    // Awaiting here ensures the schema switch finishes before extractTableData sends the query.
    Promises.await(schemaSwitchRequest.promise)
  }

  /**
   * numberOfRows null means the count is unknown or partial. preview null means the data could not
   * be extracted at all.
   */
  private data class TablePreview(val numberOfRows: Int?, val preview: String?)

  /**
   * Only accumulates what it is handed. subQueryIndex and resultSetIndex are ignored, so columns
   * from several result sets would end up in one list.
   */
  private class DataGridConsumer : DataConsumer {

    val collectedColumns: MutableList<GridColumn> = ArrayList()
    val collectedRows: MutableList<GridRow> = ArrayList()

    override fun setColumns(context: GridDataRequest.Context, subQueryIndex: Int, resultSetIndex: Int, columns: Array<out GridColumn>, firstRowNum: Int) {
      collectedColumns.addAll(columns)
    }

    override fun addRows(context: GridDataRequest.Context, rows: List<GridRow>) {
      collectedRows.addAll(rows)
    }
  }

  /**
   * Estimates how many rows fit into [tokenLimit], assuming every row costs the same number of tokens.
   */
  fun adjustMessageSize(message: String, tokenLimit: Int, initialNumberOfRows: Int, tokenCounter: (String) -> Int): Int {
    // Counts the whole message, header line included, and spreads that cost evenly over the rows.
    // Example: 6000 tokens for 100 rows is 60 tokens per row, and a limit of 4500 gives 75 rows.
    val currentTokenCount = tokenCounter(message)
    if (currentTokenCount <= tokenLimit) {
      return initialNumberOfRows
    }
    val tokensPerRow = currentTokenCount.toFloat() / initialNumberOfRows
    val estimatedRows = (tokenLimit.toFloat() / tokensPerRow).toInt()
    // Keeps the estimate between 0 and the original row count, so the caller's rows.take never
    // asks for more rows than exist.
    return estimatedRows.coerceIn(0, initialNumberOfRows)
  }

  /**
   * Only an existing regular file is attached. A missing path or a directory returns false without
   * changing the context.
   */
  override fun addFileByPath(path: Path): Boolean {
    val fileManager = VirtualFileManager.getInstance()
    val file: VirtualFile? = fileManager.findFileByNioPath(path)
    return if (file != null && file.exists() && !file.isDirectory) {
      DataSpellWorkspaceContextService.getInstance(project).addFile(file)
      true
    } else {
      false
    }
  }

  override fun addTableByInfo(tableInfo: TableInfo): Boolean {
    // Returns false only when the path can't be parsed. The data source and table are not checked
    // here, and getConnectedData later hides entries it cannot resolve.
    val objectPath = ObjectPath.deserialize(tableInfo.tableObjectPath) ?: return false
    val tableDescriptor = TableDescriptor(objectPath, tableInfo.dataSourceUniqueId)
    DataSpellWorkspaceContextService.getInstance(project).addTables(listOf(tableDescriptor))
    return true
  }

  override fun detachFile(file: VirtualFile): Boolean {
    val contextService = DataSpellWorkspaceContextService.getInstance(project)
    // Matches on the resolved file and removes only the first descriptor that matches.
    val fileDescriptor = contextService.files.find { it.filePointer.file == file } ?: return false
    contextService.removeWithUndoSupport(fileDescriptor)
    return true
  }

  override fun detachTable(tableInfo: TableInfo): Boolean {
    val contextService = DataSpellWorkspaceContextService.getInstance(project)
    // Matches on both the serialized path and the data source id, the same pair that
    // getConnectedData put into TableInfo.
    val tableDescriptor = contextService.tables.find {
      it.objectPath.serialize() == tableInfo.tableObjectPath && it.dataSourceUniqueId == tableInfo.dataSourceUniqueId
    } ?: return false
    contextService.removeWithUndoSupport(tableDescriptor)
    return true
  }
}
