/*
 * Holds the shared switches for SQL cells: a registry flag that gates the feature, the generic SQL
 * dialect used as the fallback language, and Postgres for data-frame cells.
 */
package com.intellij.dataspell.jupyter.customCells.sql

import com.intellij.database.Dbms
import com.intellij.lang.Language
import com.intellij.openapi.util.registry.Registry
import com.intellij.sql.dialects.generic.GenericDialect

object JupyterSqlPluginSettings {
  val dataFrameSqlCellLanguage: Dbms
    get() = Dbms.POSTGRES

  val defaultLanguage: Language
    get() = GenericDialect.INSTANCE

  val isEnabled: Boolean
    get() = Registry.`is`("dataspell.sql.cell.enabled")
}
