/*
 * Holds a table element, its data source id and whether it is already attached.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.model.basic.BasicElement

data class TableInfo(
  val basicElement: BasicElement,
  val isAlreadyAdded: Boolean,
  val dataSourceId: String,
)
