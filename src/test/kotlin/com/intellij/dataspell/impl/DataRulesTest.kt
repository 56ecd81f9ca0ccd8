/*
 * Checks the services behind the data tools in a launched IDE: the workspace context that
 * remembers attached tables and files, the token-trimmed table preview, the recent-driver order of
 * the add data source menu, the one-day notification cooldown, and which file events count as new
 * data files. ide starts a StandInIde over the temp directory and calls exit in a finally block.
 * What one ide block stores must therefore survive into the next one.
 */
package com.intellij.dataspell.impl

import com.intellij.database.actions.DatabaseViewActions
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.util.ObjectPath
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.dataspell.impl.llm.facade.DataSpellWorkspaceContextLlmFacadeImpl
import com.intellij.dataspell.impl.toolwindow.suggestion.DataSuggestionNotificationService
import com.intellij.dataspell.impl.toolwindow.suggestion.DataFileNotificationState
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.standin.Options
import com.intellij.standin.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The rules the data jobs rest on. */
class DataRulesTest {
  @TempDir lateinit var dir: Path

  private fun ide(body: (StandInIde) -> Unit) {
    val ide = StandInIde(dir, Options(listOf(dir.toString())))
    try { body(ide) } finally { ide.exit() }
  }

  @Test
  fun `attached data survives a restart and tables go with their data source`() {
    Files.createDirectories(dir.resolve(".idea"))
    // Two SQLite data sources, named one and two, are listed in the project's data source file.
    Files.writeString(dir.resolve(".idea/dataSources.txt"), "one=jdbc:sqlite:one.db\ntwo=jdbc:sqlite:two.db\n")
    Files.writeString(dir.resolve("a.csv"), "x\n")
    // One table path, schema main with table t, is used for both data sources, so the two tables
    // differ only by their data source id.
    val path = ObjectPath.create("main", com.intellij.database.model.ObjectKind.SCHEMA).append("t", com.intellij.database.model.ObjectKind.TABLE)
    ide {
      val service = DataSpellWorkspaceContextService.getInstance(it.project)
      service.addTables(listOf(TableDescriptor(path, "one"), TableDescriptor(path, "two")))
      service.addFile(LocalFileSystem.getInstance().findFileByPath(dir.resolve("a.csv").toString())!!)
    }
    // A second instance reads back the context that the first one stored.
    ide {
      val service = DataSpellWorkspaceContextService.getInstance(it.project)
      assertEquals(listOf("one", "two"), service.tables.map { t -> t.dataSourceUniqueId })
      assertEquals(path, service.tables.first().objectPath)
      assertEquals(listOf("a.csv"), service.files.map { f -> f.filePointer.fileName })
      val manager = LocalDataSourceManager.getInstance(it.project)
      // Removing data source one also drops its table from the context.
      manager.removeDataSource(manager.dataSources.first { ds -> ds.name == "one" })
      assertEquals(listOf("two"), service.tables.map { t -> t.dataSourceUniqueId })
    }
  }

  @Test
  fun `table preview keeps the rows that fit the token limit`() {
    // The facade is built by reflection through its Project constructor.
    val facade = DataSpellWorkspaceContextLlmFacadeImpl::class.java.getDeclaredConstructor(com.intellij.openapi.project.Project::class.java)
    ide { val f = facade.newInstance(it.project)
      // The token count is the string length, so the limits can be read as character counts.
      val tokens: (String) -> Int = { s -> s.length }
      assertEquals(100, f.adjustMessageSize("x".repeat(50), 60, 100, tokens))
      assertEquals(62, f.adjustMessageSize("x".repeat(8000), 5000, 100, tokens))
      // With a second argument of 0, nothing is kept.
      assertEquals(0, f.adjustMessageSize("x".repeat(8000), 0, 100, tokens))
    }
  }

  @Test
  fun `add data source menu puts the recent drivers first, in recent order`() {
    ide {
      // sqlite is recorded after postgres, so it is the most recent and comes first.
      DatabaseViewActions.addToLRUNames(it.project, 5, "DataSpellDriversLRU", "postgres")
      DatabaseViewActions.addToLRUNames(it.project, 5, "DataSpellDriversLRU", "sqlite")
      val group = ActionManager.getInstance().getAction("DataSpellAddDataSourceActionGroup") as DefaultActionGroup
      // The event's context holds only the project, which the group uses to list its children.
      val event = AnActionEvent(SnapshotDataContext(mapOf(CommonDataKeys.PROJECT.name to it.project), null), group.templatePresentation.clone(), "test")
      // Separators have no text, so they show up as ---.
      val texts = group.getChildren(event).map { a -> a.templatePresentation.text ?: "---" }
      // The recent section lists SQLite before PostgreSQL, and the other drivers follow after the
      // separator.
      assertEquals(listOf("Recent", "SQLite", "PostgreSQL", "---", "Microsoft SQL Server", "MySQL", "Snowflake"), texts)
    }
  }

  @Test
  fun `notification cooldown lasts one day`() {
    val service = DataSuggestionNotificationService()
    assertTrue(service.canShowNotification())
    service.recordNotificationShown()
    assertFalse(service.canShowNotification())
    // A last-shown time 25 hours back is past the one-day cooldown, so showing is allowed again.
    service.loadState(DataFileNotificationState(Instant.now().minus(25, ChronoUnit.HOURS).toString()))
    assertTrue(service.canShowNotification())
  }

  @Test
  fun `only created, copied or renamed data files are suggested`() {
    Files.writeString(dir.resolve("r.txt"), "")
    ide {
      val listener = ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener").getExtensionList()
        .single { l -> l.javaClass.simpleName == "DataToolwindowSuggestionVfsListener" }
      val root = LocalFileSystem.getInstance().findFileByPath(dir.toString())!!
      fun created(name: String) = VFileCreateEvent(root, name, false, null)
      val txt: VirtualFile = LocalFileSystem.getInstance().findFileByPath(dir.resolve("r.txt").toString())!!
      // A text file, a near-miss extension and a rename to markdown give no work, so prepareChange
      // returns null.
      assertNull(listener.prepareChange(listOf(created("a.txt"), created("b.csvx"), VFilePropertyChangeEvent(txt, VirtualFile.PROP_NAME, "r.txt", "r.md"))))
      // The extension check ignores case: upper-case XLSX and a rename to .Csv both count, each
      // mixed in with a non-data event.
      for (event in listOf(created("A.XLSX"), created("t.tsv"), VFilePropertyChangeEvent(txt, VirtualFile.PROP_NAME, "r.txt", "r.Csv")))
        assertTrue(listener.prepareChange(listOf(created("a.txt"), event)) != null, event.toString())
    }
  }
}
