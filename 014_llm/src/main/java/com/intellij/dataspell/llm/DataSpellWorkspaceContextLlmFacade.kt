/*
 * Declares how connected files and tables are listed, previewed, navigated to, added and detached.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface DataSpellWorkspaceContextLlmFacade {
  fun getConnectedData(): ConnectedData
  /**
   * The caller supplies tokenCounter so the preview text can be measured in tokens.
   */
  suspend fun getTablePreview(dataSourceUniqueId: String, tableObjectPathString: String, tokenCounter: (String) -> Int): String
  fun navigateTo(dataSourceUniqueId: String, tableObjectPath: String)
  fun addFileByPath(path: Path): Boolean
  fun addTableByInfo(tableInfo: TableInfo): Boolean
  fun detachFile(file: VirtualFile): Boolean
  fun detachTable(tableInfo: TableInfo): Boolean
}
