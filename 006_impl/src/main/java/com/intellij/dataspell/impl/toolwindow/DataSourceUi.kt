/*
 * Models a data source entry that either resolved to a DbDataSource or is known only by its unique
 * id, with no other cases allowed.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.util.NlsSafe

sealed class DataSourceUi : UiElement {
  abstract val dataSourceUniqueId: String

  data class Resolved(@NlsSafe override val dataSourceUniqueId: String,
                      val dbDataSource: DbDataSource) : DataSourceUi()

  data class Unresolved(@NlsSafe override val dataSourceUniqueId: String) : DataSourceUi()
}
