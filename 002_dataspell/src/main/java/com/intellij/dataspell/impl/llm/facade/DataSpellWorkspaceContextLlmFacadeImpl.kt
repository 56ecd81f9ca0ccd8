/*
 * Connects an LLM chat to the files and database tables attached to a DataSpell workspace context:
 * it resolves and lists the attached items, attaches and detaches them, and builds a text preview
 * of a table for the prompt. A preview flows from getTablePreview through extractTableData, which
 * generates a SELECT of all columns, into extractTableDataBlock, which opens a session client,
 * switches its schema, collects up to DEFAULT_NUMBER_OF_ROWS rows in a DataGridConsumer and
 * renders them as CSV cut to a token budget. makeDataPreview then wraps that result in
 * instructions for the model. Attached items are held by DataSpellWorkspaceContextService, and
 * detaching runs as an EDT write action with undo support.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.BaseObjectFormatter
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.GridExtractorsUtilCore
import com.intellij.database.extractors.builder
import com.intellij.database.settings.CsvSettings
import com.intellij.database.util.Out
import com.intellij.openapi.util.Disposer
import java.util.stream.IntStream
import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridRow
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DasUtil
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.ObjectPaths
import com.intellij.database.util.QNameUtil
import com.intellij.database.view.DbNavigationUtils
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.removeWithUndoSupport
import com.intellij.dataspell.impl.data.Descriptor
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.dataspell.llm.ConnectedData
import com.intellij.dataspell.llm.DataSpellWorkspaceContextLlmFacade
import com.intellij.dataspell.llm.TableInfo
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.io.computeDetached

import java.nio.file.Path

import kotlinx.coroutines.CoroutineName

import org.jetbrains.concurrency.await

internal class DataSpellWorkspaceContextLlmFacadeImpl(private val project: Project) : DataSpellWorkspaceContextLlmFacade {
  companion object {
    /**
     * Row cap for the preview query; the prompt text also quotes it when the table is larger.
     */
    private const val DEFAULT_NUMBER_OF_ROWS = 100

    /**
     * Token budget for one table preview, read from the registry with a default of 5000 and
     * clamped to zero or more; extractTableDataBlock spends only 90 percent of it.
     */
    fun getTokenLimit(): Int =
      Registry.intValue("ds.data.attached.table.token.limit", 5000, 0, Int.MAX_VALUE)
  }

  /**
   * Finds project files by file name through the index, then keeps only those whose full path ends
   * with the given text, so both a bare name and a partial path work.
   */
  override fun resolve(filePathOrName: String): List<VirtualFile> {
    if (filePathOrName.isBlank()) return emptyList()

    // A string that Path cannot parse, or one with no file name component, gives an empty list
    // instead of an exception.
    val name = runCatching { Path.of(filePathOrName).fileName.toString() }.getOrNull() ?: return emptyList()
    return ReadAction.compute<Collection<VirtualFile>, RuntimeException> {
      // The index lookup needs read access, so it runs inside a ReadAction; the suffix filter then
      // runs outside it on the returned collection.
      FilenameIndex.getVirtualFilesByName(project, name, GlobalSearchScope.projectScope(project))
    }.filter { it.path.endsWith(filePathOrName) }
  }

  /**
   * Builds the current snapshot of attached data, silently dropping entries that no longer
   * resolve.
   */
  override fun getConnectedData(): ConnectedData {
    val dataSpellWorkspaceContextService = DataSpellWorkspaceContextService.getInstance(project)
    // A file descriptor whose pointer no longer resolves to a file is skipped.
    val files = dataSpellWorkspaceContextService.files.mapNotNull { descriptor ->
      descriptor.filePointer.file ?: return@mapNotNull null
    }
    // A table is kept only if its data source, the element at its object path and the local data
    // source all still exist; a failure at any step drops that table.
    val tables = dataSpellWorkspaceContextService.tables.mapNotNull { descriptor ->
      val dataSource = DbPsiFacade.getInstance(project).findDataSource(descriptor.dataSourceUniqueId) ?: return@mapNotNull null
      val dasTable = dataSource.findElement(descriptor.objectPath) ?: return@mapNotNull null
      val localDataSource = DataSourceFun.getLocalDataSource(dataSource) ?: return@mapNotNull null
      return@mapNotNull TableInfo(descriptor.dataSourceUniqueId,
                                  descriptor.objectPath.serialize(),
                                  dasTable.name,
                                  DasUtil.getSchema(dasTable),
                                  QNameUtil.getQualifiedName(dasTable),
                                  localDataSource.icon,
                                  dataSource.name,
                                  dataSource.dbms.displayName)
    }
    return ConnectedData(files, tables)
  }

  /**
   * Opens the data view for the table; an unparsable path, a missing data source or a missing
   * element makes this a no-op.
   */
  override fun navigateTo(dataSourceUniqueId: String, tableObjectPath: String) {
    val objectPath = ObjectPath.deserialize(tableObjectPath) ?: return
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId) ?: return
    val dasTable = dataSource.findElement(objectPath) ?: return
    DbNavigationUtils.navigateToData(dasTable, true)
  }

  /**
   * Returns an empty string when the table cannot be resolved; otherwise returns prompt text with
   * column names and types plus the CSV rows from extractTableData.
   */
  override suspend fun getTablePreview(dataSourceUniqueId: String,
                                       tableObjectPathString: String,
                                       tokenCounter: (String) -> Int): String {
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId) ?: return ""
    val tableObjectPath = ObjectPath.deserialize(tableObjectPathString) ?: return ""
    val dasTable = dataSource.findElement(tableObjectPath) ?: return ""
    val localDataSource = DataSourceFun.getLocalDataSource(dataSource) ?: return ""
    val columns = DasUtil.getColumns(dasTable)
    // The prefix holds the column count, so a three-column table starts with "3 columns.
    // Description:" followed by one indented line per column.
    val columnsDescription = columns.joinToString("\n", "${columns.size()} columns. Description:\n") { col ->
      "  Name '${col.name}', Type '${col.dasType.description}'"
    }

    val preview = extractTableData(project, dasTable, dataSource, localDataSource, tokenCounter)
    return makeDataPreview(preview, dasTable, dataSource, columnsDescription)
  }

  /**
   * Wraps a TablePreview in instructions for the model; a null preview string selects the text
   * saying the data could not be loaded.
   */
  private fun makeDataPreview(preview: TablePreview,
                              dasTable: DbElement,
                              dataSource: DbDataSource,
                              columnsDescription: String): String {
    // Reached when the CSV extractor was unavailable; the row count, when known, is still
    // reported.
    if (preview.preview == null) {
      return """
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
      // The row sentence depends on numberOfRows: null, which extractTableDataBlock returns
      // whenever it hit the row cap or trimmed rows, yields the "unknown number of rows" wording.
      // An empty table arrives as count 0 with an empty string and reads "The table has 0 rows."
      return """
        |This information is related to the table ${dasTable.name} from the data source with name ${dataSource.name}.
        |If the user asks for the table content, you can use this information.
        |The table is from ${dataSource.dbms.displayName} database.
        |$columnsDescription
        |
        |Now there'll be a table content, converted in CSV format.
        |Do not respond that the data is in CSV, pretend that it's read from the database directly.
        |The first line is the column names.
        |If table content is requested, show it as a markdown table.
        |${if (preview.numberOfRows != null) {
        if (preview.numberOfRows > DEFAULT_NUMBER_OF_ROWS) {
          "The table originally has ${preview.numberOfRows} rows, but only $DEFAULT_NUMBER_OF_ROWS was loaded."
        } else {
          "The table has ${preview.numberOfRows} rows."
        }
      } else {
        "The table has unknown number of rows, and the content below may show only part of it."
      }}
        |
        |Content:
        |
        |${preview.preview}
        """.trimMargin()
    }
  }

  /**
   * Builds the SELECT for all columns in the dialect and server version of the data source, then
   * runs the fetch and formatting in extractTableDataBlock.
   */
  private suspend fun extractTableData(project: Project,
                                       dasTable: DbElement,
                                       dataSource: DbDataSource,
                                       localDataSource: LocalDataSource,
                                       tokenCounter: (String) -> Int): TablePreview {
    val numberOfRows = DEFAULT_NUMBER_OF_ROWS
    val dml = dmlGenerator(dataSource.dbms)
    // The builder from createBuilderForUIExec shapes how the table name is written in the
    // generated statement.
    val task = allColumns(dasTable).version(dataSource.version)
      .build(DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, dasTable))
    val query = dml.generate(task) as SelectGenerationResult
    // computeDetached runs the block in a separate coroutine, named for this request, and returns
    // the TablePreview it produces.
    val result = computeDetached(CoroutineName("DataSpell: Detached run for requesting table preview")) {
      extractTableDataBlock(project,
                            localDataSource,
                            this@DataSpellWorkspaceContextLlmFacadeImpl,
                            dasTable,
                            dataSource,
                            query.statement,
                            numberOfRows,
                            tokenCounter)
    }
    return result
  }

  /**
   * Points the client session at the schema that holds the table; if the dialect yields no
   * search-path object or no switch path is needed, it returns without sending anything.
   */
  suspend fun switchSchema(dasTable: DbElement, dataSource: DbDataSource, client: VisibleDatabaseSessionClient) {
    val dialect = DbImplUtil.getDatabaseDialect(dataSource.dbms)
    val object2SwitchPath = DbImplUtilCore.getSearchPathObject(dialect, dasTable) ?: return
    val dialectDataSource = DbImplUtil.getMaybeLocalDataSource(dataSource) ?: return
    val path = DbImplUtil.getAutoSwitchPath(dialectDataSource, ObjectPaths.searchPathOf(object2SwitchPath)) ?: return
    val switchRequest = DataRequest.newSchemaSwitchRequest(client, path, false)
    client.messageBus.dataProducer.processRequest(switchRequest)
    // Waiting for the promise makes sure the schema switch has finished before the caller sends
    // the data query on the same client.
    switchRequest.promise.await()
  }

  // Estimates how many rows fit into the token limit, assuming every row costs the same number of tokens.
  fun adjustMessageSize(message: String,
                        tokenLimit: Int,
                        initialNumberOfRows: Int,
                        tokenCounter: (String) -> Int): Int {
    // Counts the tokens of the whole rendered message, header line included, so the header cost is
    // spread over the rows.
    val tokenCount = tokenCounter(message)
    if (tokenCount <= tokenLimit) return initialNumberOfRows
    // Example: 9000 tokens for 100 rows against a limit of 4500 gives 90 tokens per row, so 4500 /
    // 90 = 50 rows are kept.
    val oneRowMessageSize = tokenCount / initialNumberOfRows.toFloat()
    val allowedNumberOfRows = (tokenLimit / oneRowMessageSize).toInt()
    // The clamp keeps the result between zero and the original row count, so a very small limit
    // yields 0 rows rather than a negative number.
    return allowedNumberOfRows.coerceIn(0, initialNumberOfRows)
  }

  /**
   * Attaches a single existing regular file; returns false for an unknown path, a file that no
   * longer exists or a directory.
   */
  override fun addFileByPath(path: Path): Boolean {
    val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(path) ?: return false
    if (!virtualFile.exists() || virtualFile.isDirectory) return false
    DataSpellWorkspaceContextService.getInstance(project).addFile(virtualFile)
    return true
  }

  /**
   * Attaches a table by its serialized object path; only a path that fails to deserialize makes it
   * return false, and the data source id is stored without checking it.
   */
  override fun addTableByInfo(tableInfo: TableInfo): Boolean {
    val newTable = TableDescriptor(ObjectPath.deserialize(tableInfo.tableObjectPath) ?: return false, tableInfo.dataSourceUniqueId)
    DataSpellWorkspaceContextService.getInstance(project).addTables(listOf(newTable))
    return true
  }

  /**
   * Detaches the first attached file whose pointer resolves to this file; returns false if none
   * matches.
   */
  override suspend fun detachFile(file: VirtualFile, sourceDoc: Document?): Boolean {
    val dataSpellWorkspaceContextService = DataSpellWorkspaceContextService.getInstance(project)
    val toRemove = dataSpellWorkspaceContextService.files.find { descriptor -> descriptor.filePointer.file == file } ?: return false
    return removeInEdtWithUndoSupport(dataSpellWorkspaceContextService, toRemove, sourceDoc)
  }

  /**
   * A table matches only when both the serialized object path and the data source id are equal.
   */
  override suspend fun detachTable(tableInfo: TableInfo, sourceDoc: Document?): Boolean {
    val dataSpellWorkspaceContextService = DataSpellWorkspaceContextService.getInstance(project)
    val toRemove = dataSpellWorkspaceContextService.tables.find { descriptor ->
      descriptor.objectPath.serialize() == tableInfo.tableObjectPath
        && descriptor.dataSourceUniqueId == tableInfo.dataSourceUniqueId
    }
                   ?: return false
    return removeInEdtWithUndoSupport(dataSpellWorkspaceContextService, toRemove, sourceDoc)
  }

  /**
   * Removal changes the workspace context and records an undo step tied to sourceDoc, so it runs
   * in a write action on the EDT.
   */
  private suspend fun removeInEdtWithUndoSupport(dataSpellWorkspaceContextService: DataSpellWorkspaceContextService,
                                                 toRemove: Descriptor,
                                                 sourceDoc: Document?): Boolean {
    return edtWriteAction {
      dataSpellWorkspaceContextService.removeWithUndoSupport(toRemove, sourceDoc)
      // Once the write action has run, the result is always true; the "not found" case is handled
      // by the callers.
      return@edtWriteAction true
    }
  }

  /**
   * Gathers the columns and rows pushed by the message bus for one request; a new instance is made
   * per request, since the lists are only appended to and never cleared.
   */
  class DataGridConsumer : DataConsumer {
    val collectedColumns: MutableList<GridColumn> = ArrayList()
    val collectedRows: MutableList<GridRow> = ArrayList()

    override fun setColumns(context: GridDataRequest.Context,
                            subQueryIndex: Int,
                            resultSetIndex: Int,
                            columns: Array<out GridColumn>,
                            firstRowNum: Int) {
      // Columns from each setColumns call are appended, so several result sets would have their
      // columns concatenated.
      collectedColumns += columns.toList()
    }

    override fun addRows(context: GridDataRequest.Context, rows: List<GridRow>) {
      collectedRows += rows.toList()
    }
  }

  /**
   * numberOfRows is null when the real size of the table is unknown; preview is null when no CSV
   * could be produced.
   */
  data class TablePreview(
    val numberOfRows: Int?,
    val preview: String?,
  )
}

/**
 * Runs the query on a session of the data source, switched to the table's schema, and turns the
 * rows into CSV cut to the token limit.
 */
private suspend fun extractTableDataBlock(project: Project,
                                          localDataSource: LocalDataSource,
                                          facade: DataSpellWorkspaceContextLlmFacadeImpl,
                                          dasTable: DbElement,
                                          dataSource: DbDataSource,
                                          query: String,
                                          numberOfRows: Int,
                                          tokenCounter: (String) -> Int): DataSpellWorkspaceContextLlmFacadeImpl.TablePreview {
  // A facade and a session named for this feature supply the client, which is released with
  // Disposer on both the failure and the success path below.
  val sessionFacade = DatabaseSessionManager.getFacade(
    project,
    localDataSource,
    null,
    null,
    false,
    null,
    DGDepartment.RunConfigurationRunner("DataSpell")
  )
  val session = DatabaseSessionManager.getSession(project, localDataSource, "DataSpell-AI")
  val client = sessionFacade.client(session)
  // The switch happens before the query so that the generated statement runs with the table's
  // schema in effect.
  facade.switchSchema(dasTable, dataSource, client)

  // The request asks for at most numberOfRows rows, and the consumer is registered before the
  // request is processed so that no row batch is missed.
  val sqlRequest = DataRequest.newRequest<Any?>(client, query, 0, 0, numberOfRows, 0, 0)
  val consumer = DataSpellWorkspaceContextLlmFacadeImpl.DataGridConsumer()
  try {
    client.messageBus.addConsumer(consumer)
    client.messageBus.dataProducer.processRequest(sqlRequest)
    sqlRequest.promise.await()
  }
  catch (e: Throwable) {
    // On failure the client is disposed here and the error is rethrown; the success path disposes
    // it in the finally block below.
    Disposer.dispose(client)
    throw e
  }
  return try {
    val columns = consumer.collectedColumns
    val rows = consumer.collectedRows
    // A result with no columns or no rows is reported as a table of 0 rows with an empty preview.
    if (columns.isEmpty() || rows.isEmpty()) {
      DataSpellWorkspaceContextLlmFacadeImpl.TablePreview(0, "")
    }
    else {
      val dataExtractorFactory = DataExtractorFactories.getDefault(CsvSettings.getSettings())
      // The CSV gets a header line of column names but no row numbers, which matches the prompt's
      // "The first line is the column names".
      val extractionConfig = builder().setAddRowHeader(false).setAddColumnHeader(true).build()
      val formatter = BaseObjectFormatter()
      val config = BaseExtractorConfig(formatter, project)
      val extractor = dataExtractorFactory.createExtractor(config)
      // Without an extractor the fetched row count is still returned, so makeDataPreview reports
      // it in its "could not load" text.
      if (extractor == null) {
        DataSpellWorkspaceContextLlmFacadeImpl.TablePreview(rows.size, null)
      }
      else {
        val out = Out.Readable()
        // The indices 0 until columns.size select every collected column, in order.
        GridExtractorsUtilCore.extract(out, extractionConfig, columns, extractor, rows, *IntStream.range(0, columns.size).toArray())
        var tablePreviewString = out.string

        // Keeping 10 percent in reserve: with the default limit of 5000 the CSV is cut to fit 4500
        // tokens.
        val adjustedTokenLimit = (DataSpellWorkspaceContextLlmFacadeImpl.getTokenLimit() * 0.9).toInt()
        val adjustedNumberOfRows = facade.adjustMessageSize(tablePreviewString, adjustedTokenLimit, rows.size, tokenCounter)
        // Re-extracts whenever the row count from adjustMessageSize differs from the requested
        // cap, using the first adjustedNumberOfRows rows; for example, 100 fetched rows reduced to
        // 50 give a 50-row CSV.
        if (adjustedNumberOfRows != numberOfRows) {
          val newOut = Out.Readable()
          GridExtractorsUtilCore.extract(newOut, extractionConfig, columns, extractor, rows.take(adjustedNumberOfRows), *IntStream.range(0, columns.size).toArray())
          tablePreviewString = newOut.string
        }

        // When the fetch hit the row cap or rows were trimmed, the count is reported as unknown,
        // so the prompt does not present the loaded rows as the whole table.
        DataSpellWorkspaceContextLlmFacadeImpl.TablePreview(if (adjustedNumberOfRows < rows.size || rows.size >= numberOfRows) null else rows.size, tablePreviewString)
      }
    }
  }
  finally {
    // Runs after the result value is built, so the client is released even if formatting throws.
    Disposer.dispose(client)
  }
}
