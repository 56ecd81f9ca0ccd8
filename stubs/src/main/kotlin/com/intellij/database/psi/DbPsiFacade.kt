// Stand-in for the host IDE's API of package com.intellij.database.psi, written from this project's calls.
// The model of a data source (schemas, tables, views, columns) is read through JDBC metadata.
package com.intellij.database.psi

import com.intellij.database.Dbms
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.model.DasColumn
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNamespaceOwner
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasTable
import com.intellij.database.model.DasType
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import javax.swing.Icon
import com.intellij.icons.PlaceholderIcon
import java.awt.Color

interface DbElement : DasObject {
  val dataSource: DbDataSource
  val parent: DbElement?
  val children: List<DbElement>
  override val dasParent: DasObject? get() = parent?.takeIf { it !is DbDataSource }
  override fun getDasChildren(kind: ObjectKind?): List<DasObject> = children.filter { kind == null || it.kind == kind }
}

interface DbTable : DbElement, DasTable
interface DbColumn : DbElement, DasColumn

/** A schema, table, view or column read from the database's metadata. */
open class DbObject(override val name: String, override val kind: ObjectKind, override val parent: DbElement) : DbElement, BasicElement {
  override val dataSource: DbDataSource get() = parent.dataSource
  override val children = mutableListOf<DbElement>()
  override fun toString() = name
}

class DbSchemaObject(name: String, parent: DbDataSource) : DbObject(name, ObjectKind.SCHEMA, parent), BasicNamespaceOwner
class DbTableObject(name: String, kind: ObjectKind, parent: DbElement) : DbObject(name, kind, parent), DbTable
class DbColumnObject(name: String, override val dasType: DasType, override val table: DbTableObject) : DbObject(name, ObjectKind.COLUMN, table), DbColumn

class DbDataSource(val localDataSource: LocalDataSource) : DbElement, DasDataSource {
  override val name: String get() = localDataSource.name
  override val uniqueId: String get() = localDataSource.uniqueId
  val delegateDataSource: LocalDataSource get() = localDataSource
  val dbms: Dbms get() = localDataSource.dbms
  val icon: javax.swing.Icon get() = localDataSource.icon
  /** The SQL language of the data source's kind. */
  val language: com.intellij.lang.Language get() = com.intellij.database.util.DbSqlUtil.getLanguage(dbms)
  val queryLanguage: com.intellij.lang.Language get() = language
  override val kind: ObjectKind get() = ObjectKind.DATABASE
  override val dataSource: DbDataSource get() = this
  override val parent: DbElement? get() = null
  private var model: List<DbObject>? = null
  val version: String get() = localDataSource.version

  /** The schemas, read from the database on first use. */
  @get:Synchronized
  val schemas: List<DbObject> get() = model ?: introspect().also { model = it }
  override val children: List<DbElement> get() = schemas
  override fun getModel(): List<DasObject> = schemas

  /**
   * In this stub the promise is already resolved when it is returned, because reading the schemas
   * first blocks until the model is loaded. In the IDE the promise resolves only when loading
   * finishes.
   */
  val loadingPromise: Promise<Unit> get() = Promises.resolvedPromise(schemas.let { })

  @Synchronized fun refresh() { model = null }

  /**
   * In this stub the model is read on the calling thread, straight from JDBC metadata, the first
   * time the schemas are asked for. The IDE builds its model with its own introspection in the
   * background.
   */
  private fun introspect(): List<DbObject> = try {
    localDataSource.connect().use { c ->
      val meta = c.metaData
      localDataSource.version = meta.databaseProductVersion
      val schemas = linkedMapOf<String, DbObject>()
      val tables = mutableListOf<DbTableObject>()
      meta.getTables(null, null, "%", arrayOf("TABLE", "VIEW")).use { rs ->
        while (rs.next()) {
          val schemaName = rs.getString("TABLE_SCHEM") ?: rs.getString("TABLE_CAT") ?: "main"
          val schema = schemas.getOrPut(schemaName) { DbSchemaObject(schemaName, this) }
          val kind = if (rs.getString("TABLE_TYPE") == "VIEW") ObjectKind.VIEW else ObjectKind.TABLE
          DbTableObject(rs.getString("TABLE_NAME"), kind, schema).also { schema.children.add(it); tables.add(it) }
        }
      }
      for (table in tables) {
        meta.getColumns(null, null, table.name, "%").use { rs ->
          while (rs.next()) table.children.add(DbColumnObject(rs.getString("COLUMN_NAME"), DasType(rs.getString("TYPE_NAME") ?: ""), table))
        }
      }
      schemas.values.toList()
    }
  } catch (e: java.sql.SQLException) {
    println("error: data source ${localDataSource.name}: ${e.message}")
    emptyList()
  }

  fun findElement(path: ObjectPath?): DbElement? {
    var level: List<DbElement> = schemas
    var found: DbElement? = null
    for (part in path?.parts ?: return null) {
      found = level.firstOrNull { it.name == part.name && it.kind == part.kind } ?: return null
      level = found.children
    }
    return found
  }

  override fun toString() = name
}

/** The project's data sources as DbDataSource objects, one per LocalDataSource. */
@Service(Service.Level.PROJECT)
class DbPsiFacade(val project: Project) {
  private val wrappers = mutableMapOf<LocalDataSource, DbDataSource>()

  @get:Synchronized
  val dataSources: List<DbDataSource>
    get() = LocalDataSourceManager.getInstance(project).dataSources.map { wrappers.getOrPut(it) { DbDataSource(it) } }

  fun findDataSource(uniqueId: String?): DbDataSource? = dataSources.firstOrNull { it.uniqueId == uniqueId }

  /** Tells the TOPIC listeners that a data source (or, with null, the list) changed. */
  fun changed(source: DbDataSource?) = project.messageBus.syncPublisher(TOPIC).onChanged(source)

  fun interface Listener {
    fun onChanged(source: DbDataSource?)
  }

  companion object {
    @JvmField val TOPIC = Topic("database model changes", Listener::class.java)
    @JvmStatic fun getInstance(project: Project): DbPsiFacade = project.service()
  }
}

object DbPresentationCore {
  private val icons = mutableMapOf<ObjectKind, Icon>()
  private val colors = mapOf(ObjectKind.SCHEMA to 0x8E6BBF, ObjectKind.TABLE to 0x3C8DBC, ObjectKind.VIEW to 0x4CA35A, ObjectKind.COLUMN to 0xC98A2E)
  /**
   * This stub creates a placeholder icon for each object kind, with a colour chosen per kind and a
   * grey one for any other kind. The IDE uses its own database icons instead.
   */
  @JvmStatic @Synchronized fun getIcon(kind: ObjectKind): Icon = icons.getOrPut(kind) { PlaceholderIcon("Db.$kind", Color(colors[kind] ?: 0x808080)) }
}

abstract class DataSourceManager {
  abstract val dataSources: List<LocalDataSource>

  companion object {
    @JvmStatic fun getManagers(project: Project): List<DataSourceManager> = listOf(LocalDataSourceManager.getInstance(project))
    @JvmStatic fun byDataSource(project: Project, type: Class<LocalDataSource>): LocalDataSourceManager? = LocalDataSourceManager.getInstance(project)
  }
}
