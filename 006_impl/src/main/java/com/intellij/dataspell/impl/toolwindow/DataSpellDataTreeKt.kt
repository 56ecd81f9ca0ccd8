/*
 * Converts stored descriptors and data source names into UI elements, falling back to an
 * Unresolved variant whenever the target cannot be found.
 */
@file:JvmName("DataSpellDataTreeKt")

package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.impl.data.FileDescriptor
import com.intellij.openapi.project.Project

fun FileDescriptor.toFileUi(): FileUi {
  // Both an invalid pointer and a valid pointer whose file is null give Unresolved.
  if (!filePointer.isValid) return FileUi.Unresolved(this)
  return when (val virtualFile = filePointer.file) {
    null -> FileUi.Unresolved(this)
    else -> FileUi.Resolved(
      this, virtualFile
    )
  }
}

fun String.toDataSourceUi(project: Project): DataSourceUi {
  // An unknown name gives Unresolved, which keeps the name itself for display.
  return when (val dataSource = DbPsiFacade.getInstance(project).findDataSource(this)) {
    null -> DataSourceUi.Unresolved(this)
    else -> DataSourceUi.Resolved(
      this, dataSource
    )
  }
}
