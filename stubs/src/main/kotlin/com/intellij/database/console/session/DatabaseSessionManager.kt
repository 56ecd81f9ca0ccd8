// Stand-in for the host IDE's API of package com.intellij.database.console.session, written from this project's calls.
// A session is one JDBC connection to the data source; requests run their SQL on it for real.
package com.intellij.database.console.session

import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.openapi.project.Project
import java.sql.Connection

class DatabaseSession(val dataSource: LocalDataSource, val title: String) {
  private var connection: Connection? = null

  @Synchronized fun connection(): Connection = connection?.takeUnless { it.isClosed } ?: dataSource.connect().also { connection = it }

  /** The statement a request runs now; closing the session cancels it. */
  @Volatile var runningStatement: java.sql.Statement? = null

  fun close() {
    runningStatement?.let { runCatching { it.cancel() } }
    synchronized(this) { connection?.close(); connection = null }
  }
}

class DatabaseSessionFacade(val dataSource: LocalDataSource, val department: DGDepartment) {
  fun client(session: DatabaseSession): VisibleDatabaseSessionClient = VisibleDatabaseSessionClient(session)
}

object DatabaseSessionManager {
  @JvmStatic fun getFacade(project: Project, dataSource: LocalDataSource, user: Any?, schema: Any?, readOnly: Boolean,
                           listener: Any?, department: DGDepartment): DatabaseSessionFacade = DatabaseSessionFacade(dataSource, department)

  @JvmStatic fun getSession(project: Project, dataSource: LocalDataSource, title: String): DatabaseSession = DatabaseSession(dataSource, title)
}
