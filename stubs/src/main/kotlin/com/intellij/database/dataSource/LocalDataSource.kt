// Stand-in for the host IDE's API of package com.intellij.database.dataSource, written from this project's calls.
// A data source is a JDBC URL; the project's data sources are the lines "name=jdbc-url" of <project>/.idea/dataSources.txt.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import javax.swing.Icon

class LocalDataSource(override var name: String, var url: String) : DasDataSource {
  /** The stand-in identifies a data source by its name. */
  override val uniqueId: String get() = name
  val dbms: Dbms get() = Dbms.forUrl(url)
  val icon: Icon get() = dbms.icon
  var project: Project? = null
  /** The server's version, known once the model was read. */
  var version: String = ""

  fun connect(): Connection = DriverManager.getConnection(url)

  override fun getModel(): List<DasObject> = project?.let { DbPsiFacade.getInstance(it).findDataSource(uniqueId)?.schemas }.orEmpty()

  override fun toString() = name
}

object DataSourceFun {
  @JvmStatic fun getLocalDataSource(dataSource: DbDataSource?): LocalDataSource? = dataSource?.localDataSource
}

/** The data sources listed in <project>/.idea/dataSources.txt; changes are written back and announced on DbPsiFacade.TOPIC. */
@Service(Service.Level.PROJECT)
class LocalDataSourceManager(val project: Project) : DataSourceManager() {
  private val file: Path get() = project.basePath.resolve(".idea").resolve("dataSources.txt")
  private var loaded: MutableList<LocalDataSource>? = null

  @get:Synchronized
  override val dataSources: List<LocalDataSource>
    get() = loaded ?: read().also { loaded = it }

  private fun read(): MutableList<LocalDataSource> {
    if (!Files.exists(file)) return mutableListOf()
    return Files.readAllLines(file).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") && '=' in it }
      .map { line -> LocalDataSource(line.substringBefore('=').trim(), absoluteUrl(line.substringAfter('=').trim())).also { it.project = project } }
      .toMutableList()
  }

  /** A relative SQLite file is taken from the project folder. */
  private fun absoluteUrl(url: String): String {
    val prefix = Dbms.SQLITE.urlPrefix
    if (!url.startsWith(prefix)) return url
    val path = url.removePrefix(prefix)
    return if (path.startsWith(":") || Path.of(path).isAbsolute) url else prefix + project.basePath.resolve(path).normalize()
  }

  fun addDataSource(dataSource: LocalDataSource) {
    synchronized(this) {
      dataSource.url = absoluteUrl(dataSource.url)
      dataSource.project = project
      dataSources
      loaded!!.removeIf { it.name == dataSource.name }
      loaded!!.add(dataSource)
      write()
    }
    DbPsiFacade.getInstance(project).changed(null)
  }

  fun removeDataSource(dataSource: LocalDataSource) {
    synchronized(this) {
      dataSources
      loaded!!.removeIf { it.name == dataSource.name }
      write()
    }
    DbPsiFacade.getInstance(project).changed(null)
  }

  private fun write() {
    Files.createDirectories(file.parent)
    Files.writeString(file, loaded!!.joinToString("") { "${it.name}=${it.url}\n" })
    println("file written: $file")
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LocalDataSourceManager = project.service()
    @JvmStatic fun getDisplayDriverNamer(drivers: Collection<DatabaseDriver>): java.util.function.Function<DatabaseDriver, String> = displayDriverNamer(drivers)
  }
}
