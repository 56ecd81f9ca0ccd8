package com.intellij.dataspell.impl

import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridDataRequest
import com.intellij.database.datagrid.GridRow
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.database.util.ObjectPath
import com.intellij.standin.Options
import com.intellij.standin.StandInIde
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager

/** The data jobs on a small SQLite file and CSV files the tests make. */
class DataJobsTest {
  @TempDir lateinit var dir: Path

  private fun database() {
    DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("shop.db")).use { c ->
      c.createStatement().use { it.executeUpdate("create table people(id integer, name text); insert into people values (1, 'Ann'), (2, 'Bob')") }
    }
    Files.createDirectories(dir.resolve(".idea"))
    Files.writeString(dir.resolve(".idea/dataSources.txt"), "shop=jdbc:sqlite:shop.db\n")
  }

  @Test
  fun `data sources come from the project file, their model from JDBC, and queries run`() {
    database()
    val project = StandInIde(dir, Options(listOf(dir.toString()))).project
    val ds = DbPsiFacade.getInstance(project).findDataSource("shop")!!
    val table = ds.findElement(ObjectPath.deserialize(ObjectPath.create("main", com.intellij.database.model.ObjectKind.SCHEMA).append("people", com.intellij.database.model.ObjectKind.TABLE).serialize()))!!
    assertEquals(listOf("id", "name"), DasUtil.getColumns(table).map { it.name })
    val lds = DataSourceFun.getLocalDataSource(ds)!!
    val client = DatabaseSessionManager.getFacade(project, lds, null, null, false, null, DGDepartment.RunConfigurationRunner("test"))
      .client(DatabaseSessionManager.getSession(project, lds, "test"))
    val rows = mutableListOf<GridRow>()
    client.messageBus.addConsumer(object : DataConsumer {
      override fun addRows(context: GridDataRequest.Context, added: List<GridRow>) { rows.addAll(added) }
    })
    val request = DataRequest.newRequest<Any?>(client, "select name from people order by id", 0, 0, 1, 0, 0)
    client.messageBus.dataProducer.processRequest(request)
    runBlocking { request.promise.await() }
    assertEquals(listOf("Ann"), rows.map { it.getValue(0) })
  }
}
