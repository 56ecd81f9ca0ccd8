package com.intellij.dataspell.llm

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface DataSpellWorkspaceContextLlmFacade {
  /**
   * Resolves name or path to a file. Returns unordered list of possible files.
   * @return possible candidates of the provided file name
   */
  fun resolve(filePathOrName: String): List<VirtualFile>

  /**
   * Returns data that is currently connected to the chat.
   */
  fun getConnectedData(): ConnectedData

  /**
   * Get CSV data sample for the specified dataSource and table path.
   * @return null if table was not found, otherwise the CSV sample
   */
  suspend fun getTablePreview(dataSourceUniqueId: String, tableObjectPathString: String, tokenCounter: (String) -> Int): String?

  /**
   * Try to navigate & highlight specified database table in the Data View.
   */
  fun navigateTo(dataSourceUniqueId: String, tableObjectPath: String)

  /**
   * Returns whether the file was attached to the chat context.
   */
  fun addFileByPath(path: Path): Boolean

  fun addTableByInfo(tableInfo: TableInfo): Boolean

  /**
   * The source document is nullable, so a detach can be requested without an originating editor.
   */
  suspend fun detachFile(file: VirtualFile, sourceDoc: Document?): Boolean
  suspend fun detachTable(tableInfo: TableInfo, sourceDoc: Document?): Boolean
}
