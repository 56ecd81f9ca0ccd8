/*
 * Finds the project's first database data source whose name equals dbName exactly. It returns null
 * when no source has that name.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.project.Project

internal fun findDataBaseByName(project: Project, dbName: String): DbDataSource? {
  val dbPsiFacade = DbPsiFacade.getInstance(project)
  return dbPsiFacade.dataSources.firstOrNull { it.name == dbName }
}
