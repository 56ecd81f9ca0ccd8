// Stand-in for the host IDE's API of package com.intellij.database.util, written from this project's calls.
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.script.generator.dml.SqlBuilder
import com.intellij.openapi.project.Project

/** The kinds of objects a data source's model has, and how each kind sits under the others. */
class MetaModel(val kinds: List<ObjectKind>) {
  private val parents = mapOf(ObjectKind.TABLE to ObjectKind.SCHEMA, ObjectKind.VIEW to ObjectKind.SCHEMA)

  /** Each path from the kind up to the top, the kind itself first. */
  fun getPathsToRoot(kind: ObjectKind): List<List<ObjectKind>> =
    if (kind == ObjectKind.COLUMN) listOf(ObjectKind.TABLE, ObjectKind.VIEW).map { listOf(kind) + getPathsToRoot(it).single() }
    else listOf(generateSequence(kind) { parents[it] }.toList())
}

object DbImplUtilCore {
  @JvmStatic fun findElement(dataSource: DbDataSource?, obj: DasObject?): DbElement? =
    if (dataSource == null || obj == null) null else dataSource.findElement(ModelFun.getObjectPath(obj))

  @JvmStatic fun findElement(project: Project, dataSource: DbDataSource?, obj: DasObject?): DbElement? = findElement(dataSource, obj)

  @JvmStatic fun createBuilderForUIExec(dbms: Dbms, obj: DasObject?): SqlBuilder = SqlBuilder(dbms)

  @JvmStatic fun getDbms(driver: DatabaseDriver): Dbms = driver.dbms

  @JvmStatic fun getMetaModel(dataSource: DbDataSource): MetaModel = MetaModel(listOf(ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.COLUMN))

  /** The object whose name goes on the session's search path: the schema of the object. */
  @JvmStatic fun getSearchPathObject(dialect: Dbms, obj: DasObject?): DasObject? =
    generateSequence(obj) { it.dasParent }.firstOrNull { it.kind == ObjectKind.SCHEMA }

  @JvmStatic fun isDataTable(obj: DasObject): Boolean = isDataTable(obj.kind)
  @JvmStatic fun isDataTable(kind: ObjectKind): Boolean = kind == ObjectKind.TABLE || kind == ObjectKind.VIEW
  @JvmStatic fun isSchema(kind: ObjectKind): Boolean = kind == ObjectKind.SCHEMA
}

object DbImplUtil {
  @JvmStatic fun getDatabaseDialect(dbms: Dbms): Dbms = dbms
  @JvmStatic fun getMaybeLocalDataSource(dataSource: DbDataSource?): LocalDataSource? = dataSource?.localDataSource

  /** The path to switch the session to; SQLite has one namespace per file, so there is nothing to switch. */
  @JvmStatic fun getAutoSwitchPath(dataSource: LocalDataSource, searchPath: ObjectPath?): ObjectPath? =
    searchPath?.takeIf { dataSource.dbms != Dbms.SQLITE }
}

object ObjectPaths {
  @JvmStatic fun searchPathOf(obj: DasObject): ObjectPath = ModelFun.getObjectPath(obj)
}

object QNameUtil {
  /** schema.table (schema.table.column), each name quoted when asked. */
  @JvmStatic fun getQualifiedName(obj: DasObject, quoted: Boolean = false): String =
    ModelFun.getObjectPath(obj).parts.joinToString(".") { if (quoted) "\"" + it.name.replace("\"", "\"\"") + "\"" else it.name }
}
