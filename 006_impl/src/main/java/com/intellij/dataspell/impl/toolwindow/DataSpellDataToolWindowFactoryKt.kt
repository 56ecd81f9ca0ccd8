/*
 * Holds five database kinds in a fixed order as a file-level list.
 */
@file:JvmName("DataSpellDataToolWindowFactoryKt")

package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.Dbms

internal val popularDatabases: List<Dbms> =
  listOf(Dbms.POSTGRES, Dbms.MYSQL, Dbms.SQLITE, Dbms.MSSQL, Dbms.SNOWFLAKE)
