/*
 * Describes one database table with its data source identity, object path, names, icon and
 * database type.
 */
package com.intellij.dataspell.llm

import javax.swing.Icon

data class TableInfo(
  val dataSourceUniqueId: String,
  val tableObjectPath: String,
  val tableName: String,
  val tableSchema: String,
  val tableQualifiedName: String,
  val dataSourceIcon: Icon,
  val dataSourceName: String,
  val databaseType: String,
)
