/*
 * Pairs a list of virtual files with a list of table descriptions.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.vfs.VirtualFile

data class ConnectedData(
  val files: List<VirtualFile>,
  val tables: List<TableInfo>
)
