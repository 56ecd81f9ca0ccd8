// Stand-in for the host IDE's API of package com.intellij.database, written from this project's calls.
package com.intellij.database

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

/** A database kind; the stand-in tells them apart by the JDBC URL prefix. */
class Dbms private constructor(val name: String, val displayName: String, val urlPrefix: String, color: Int) {
  val icon: Icon = PlaceholderIcon("Dbms.$name", Color(color))

  override fun toString() = name

  companion object {
    @JvmField val POSTGRES = Dbms("POSTGRES", "PostgreSQL", "jdbc:postgresql:", 0x336791)
    @JvmField val MYSQL = Dbms("MYSQL", "MySQL", "jdbc:mysql:", 0xE48E00)
    @JvmField val SQLITE = Dbms("SQLITE", "SQLite", "jdbc:sqlite:", 0x0F80CC)
    @JvmField val MSSQL = Dbms("MSSQL", "Microsoft SQL Server", "jdbc:sqlserver:", 0xA91D22)
    @JvmField val SNOWFLAKE = Dbms("SNOWFLAKE", "Snowflake", "jdbc:snowflake:", 0x29B5E8)
    @JvmField val UNKNOWN = Dbms("UNKNOWN", "Unknown", "jdbc:", 0x808080)
    @JvmStatic val allValues: List<Dbms> = listOf(POSTGRES, MYSQL, SQLITE, MSSQL, SNOWFLAKE)

    @JvmStatic fun forUrl(url: String): Dbms = allValues.firstOrNull { url.startsWith(it.urlPrefix) } ?: UNKNOWN
  }
}
