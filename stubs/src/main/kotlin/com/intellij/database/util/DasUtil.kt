// Stand-in for the host IDE's API of package com.intellij.database.util, written from this project's calls.
package com.intellij.database.util

import com.intellij.database.model.DasColumn
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasTable
import com.intellij.database.model.ObjectKind
import com.intellij.util.containers.JBIterable

object DasUtil {
  @JvmStatic fun getColumns(table: DasObject?): JBIterable<DasColumn> =
    JBIterable.from(table?.getDasChildren(ObjectKind.COLUMN).orEmpty().filterIsInstance<DasColumn>())

  /** The name of the schema the object lies in, "" if none. */
  @JvmStatic fun getSchema(obj: DasObject?): String =
    generateSequence(obj) { it.dasParent }.firstOrNull { it.kind == ObjectKind.SCHEMA }?.name ?: ""

  @JvmStatic fun getTables(dataSource: DasDataSource?): JBIterable<DasTable> =
    JBIterable.from(dataSource?.getModel().orEmpty().flatMap { it.getDasChildren(null) }.filterIsInstance<DasTable>())
}
