// Stand-in for the host IDE's API of package com.intellij.sql.dialects, written from this project's calls.
package com.intellij.sql.dialects

import com.intellij.database.Dbms
import com.intellij.lang.Language
import com.intellij.sql.dialects.generic.GenericDialect

/** The SQL language of a database kind. */
class SqlDialect(id: String, val dbms: Dbms) : Language(id)

object SqlDialects {
  private val dialects = listOf(SqlDialect("PostgreSQL", Dbms.POSTGRES), SqlDialect("SQLite", Dbms.SQLITE), SqlDialect("MySQL", Dbms.MYSQL),
                                SqlDialect("TSQL", Dbms.MSSQL), SqlDialect("Snowflake", Dbms.SNOWFLAKE))

  @JvmStatic fun forDbms(dbms: Dbms): Language = dialects.firstOrNull { it.dbms == dbms } ?: GenericDialect.INSTANCE
}
