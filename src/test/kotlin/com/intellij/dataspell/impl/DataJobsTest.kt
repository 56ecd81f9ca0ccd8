/*
 * Runs end-to-end data-tool scenarios by calling runIde on a temporary project directory with
 * command-line style arguments, then asserts on substrings of the text output it returns. Before
 * each test the directory is seeded with a SQLite file, a data source list under .idea and two CSV
 * files. Later runs in one test build on what earlier runs left there, as when attachPeople comes
 * before the step being checked. The run helper passes an optional body that receives the
 * StandInIde; the default body only calls run(), and custom bodies must call it themselves before
 * inspecting the project.
 */
package com.intellij.dataspell.impl

import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.toolwindow.manageTablesDialog.ManageTablesTree
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.search.scope.packageSet.CustomScopesProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.standin.StandInIde
import com.intellij.standin.runIde
import com.intellij.util.messages.MessageBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager

/** The data tool window, attached data, suggestions and the AI facades, through the stand-in IDE on a small SQLite file and CSV files. */
class DataJobsTest {
  /**
   * JUnit creates a fresh instance per test method by default, so each test gets its own empty
   * directory and no attachments leak between tests.
   */
  @TempDir lateinit var dir: Path

  @BeforeEach
  fun database() {
    // The tests depend on this content: people has two rows (Ann, Bob) and two columns, and orders
    // starts empty until the facade test inserts 150 rows.
    DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("shop.db")).use { c ->
      c.createStatement().use { it.executeUpdate("create table people(id integer, name text); insert into people values (1, 'Ann'), (2, 'Bob'); create table orders(id integer)") }
    }
    Files.createDirectories(dir.resolve(".idea"))
    // Registers one data source named shop; that name is what the tree lines, the table picker and
    // the facade calls refer to.
    Files.writeString(dir.resolve(".idea/dataSources.txt"), "shop=jdbc:sqlite:shop.db\n")
    // These two CSV files are why the empty tool window reports 2 data files; the notification
    // test adds new.csv and new2.csv, which gives the later count of 4.
    Files.writeString(dir.resolve("a.csv"), "x,y\n1,2\n")
    Files.writeString(dir.resolve("b.csv"), "x\n3\n")
  }

  /**
   * The body gets the StandInIde; whatever it does happens inside the runIde call, before the
   * output string is returned.
   */
  private fun run(vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
    return runIde(dir, *args, body = body)
  }

  /**
   * The inputs fill the new SQLite source dialog in order: name, JDBC URL, then ticking people in
   * the table picker and confirming, while orders stays unticked.
   */
  private fun attachPeople() = run("toolwindow", "DataToolWindow", "--click", "SQLite", "--input", "shop", "--input", "jdbc:sqlite:shop.db",
                                   "--input", "people", "--input", "Attach")

  @Test
  fun `empty tool window offers the popular databases, attach file and more`() {
    val out = run("toolwindow", "DataToolWindow")
    // Matching the text followed by "]" requires each name to show as a button label, not just
    // anywhere in the output.
    for (button in listOf("PostgreSQL", "MySQL", "SQLite", "Microsoft SQL Server", "Snowflake", "Attach File", "More")) assertTrue(out.contains("$button]"), out)
    assertTrue(out.contains("title actions: New") && out.contains("2 data files detected"), out)
  }

  @Test
  fun `attached files are persisted, shown and make up the data files scope`() {
    // The semicolon passes both files in one chooser input, and clicking a.csv afterwards must
    // open it in an editor.
    val out = run("toolwindow", "DataToolWindow", "--click", "Attach File", "--input", "a.csv;b.csv", "--click", "a.csv")
    assertTrue(out.contains("- <DatabaseIcons.Table> a.csv") && out.contains("- <DatabaseIcons.Table> b.csv") && out.contains("editor opened: a.csv"), out)
    run("actions") { ide ->
      val scope = ExtensionPointName<CustomScopesProvider>("com.intellij.customScopesProvider").getExtensionList().flatMap { it.getCustomScopes() }.single { it.scopeId == "dataFiles" }
      // shop.db is included as a control: it exists in the project but was never attached, so it
      // must be left out of the scope.
      val inScope = listOf("a.csv", "b.csv", "shop.db").filter { scope.value!!.contains(LocalFileSystem.getInstance().findFileByPath(dir.resolve(it).toString())!!, ide.project, null) }
      assertEquals(listOf("a.csv", "b.csv"), inScope)
    }
  }

  @Test
  fun `a new data source goes through the table picker and its chosen tables are attached`() {
    val out = attachPeople()
    // Creating the data source rewrites the data source list that the setup method seeded.
    assertTrue(out.contains("file written: ${dir.resolve(".idea/dataSources.txt")}"), out)
    // The source shows [-] because one of its two tables is ticked: people [x], orders [ ].
    assertTrue(out.contains("- [-] <Dbms.SQLITE> shop") && out.contains("- [x] <Db.table> people") && out.contains("- [ ] <Db.table> orders"), out)
    assertTrue(out.contains("id | name\n  1 | Ann\n  2 | Bob") && out.contains("* <DatabaseIcons.Col> name  TEXT"), out)
    // The indentation encodes the hierarchy: data source, then the table with its schema main,
    // then its two columns.
    assertTrue(out.contains("- <Dbms.SQLITE> shop\n    - <Db.table> people  main\n      - <DatabaseIcons.Col> id\n      - <DatabaseIcons.Col> name"), out)
  }

  @Test
  fun `managing the attached tables changes the selection and the tree follows`() {
    attachPeople()
    // Starts at -1 so that the assertion fails if the body never runs.
    var treeListeners = -1
    // In the dialog each table input toggles its checkbox, so people is unticked and orders
    // ticked, which the tree check below confirms.
    val out = run("toolwindow", "DataToolWindow", "--select", "shop", "--then", "DataSpellManageAttachedTablesAction", "--input", "people", "--input", "orders", "--input", "Attach") { ide ->
      ide.run()
      // Reads the message bus's private subscribers list by reflection; each entry is a Pair whose
      // second element is the listener object.
      val subscribers = MessageBus::class.java.getDeclaredField("subscribers").apply { isAccessible = true }.get(ide.project.messageBus) as List<*>
      // Comparing with startsWith on the class name also counts nested and anonymous classes of
      // ManageTablesTree.
      treeListeners = subscribers.count { (it as Pair<*, *>).second!!.javaClass.name.startsWith(ManageTablesTree::class.java.name) }
    }
    assertEquals(0, treeListeners, "the closed dialog's tree no longer hears data source changes")
    val after = out.substringAfter("after DataSpellManageAttachedTablesAction")
    assertTrue(after.contains("<Db.table> orders") && !after.contains("<Db.table> people"), out)
    // Reaches the same dialog from the New menu, where the source is offered as "shop…"; ticking
    // people again brings it back into the tree.
    val fromMenu = run("toolwindow", "DataToolWindow", "--click", "New", "--input", "Manage Attached Tables", "--input", "shop…", "--input", "people", "--input", "Attach")
    assertTrue(fromMenu.contains("[shop…]") && fromMenu.substringAfter("after:").contains("<Db.table> people"), fromMenu)
  }

  @Test
  fun `a detached table comes back on undo, and a table opens with its data`() {
    attachPeople()
    // The backslash keeps Kotlin from reading $Delete as a template, so the action id passed is
    // literally $Delete, and likewise $Undo.
    val out = run("toolwindow", "DataToolWindow", "--select", "people", "--then", "\$Delete", "--then", "\$Undo")
    // The slice between the two markers is the tree after the delete and before the undo, where
    // people must be gone.
    assertFalse(out.substringAfter("after \$Delete").substringBefore("action \$Undo").contains("people"), out)
    assertTrue(out.contains("command: Detach table people") && out.substringAfter("after \$Undo").contains("<Db.table> people"), out)
    val opened = run("toolwindow", "DataToolWindow", "--select", "name", "--then", "DataSpellOpenTableAction")
    // Selecting the name column opens only that column's data, addressed as schema.table.column.
    assertTrue(opened.contains("opened data of main.people.name:\n  name\n  Ann\n  Bob"), opened)
  }

  @Test
  fun `a new csv file is suggested with a notification at most once a day`() {
    // The first new CSV raises an information notification; the next write in the same test must
    // not raise another, showing the once-a-day limit.
    val first = run("vfs", "write", "new.csv", "a,b")
    assertTrue(first.contains("notification [INFORMATION] Data Tool Window Notifications: 1 new data files detected"), first)
    assertFalse(run("vfs", "write", "new2.csv", "a,b").contains("notification"))
    val out = run("toolwindow", "DataToolWindow", "--click", "Add files", "--input", "new2.csv")
    // Two seeded files plus new.csv and new2.csv give 4 detected, and the added file joins the
    // tree.
    assertTrue(out.contains("4 data files detected") && out.contains("- <DatabaseIcons.Table> new2.csv"), out)
  }

  @Test
  fun `usage collector and data-input contributor report the attached data`() {
    attachPeople()
    // After attachPeople and this call the metrics count one table, one data source and one file.
    run("call", "DataSpellWorkspaceContextLlmFacade", "addFileByPath", "a.csv")
    assertTrue(run("call", "DataToolwindowUsageCollector", "getMetrics").contains("workspace.context {number_of_tables=1, number_of_data_sources=1, number_of_files=1}"))
    val tables = run("call", "JupyterDataInputValuesContributorExtensionPoint", "getTables")
    // objectPath uses the form schema:main/table:people, the same form the workspace facade takes
    // for getTablePreview.
    assertTrue(tables.contains("TableInfo(dataSourceUniqueId=shop, dataSourceName=shop, objectPath=schema:main/table:people, name=people, schema=main)"), tables)
    assertTrue(run("call", "JupyterDataInputValuesContributorExtensionPoint", "getFiles").contains("- ${dir.resolve("a.csv")}"))
    // An interpreter without site-packages has no pandas: the check asks the package manager to install it.
    val python = Files.writeString(dir.resolve("python"), "#!/bin/sh\nexec /usr/bin/python3 -S \"$@\"\n").also { it.toFile().setExecutable(true) }
    // A minimal nbformat 4 notebook with no cells is enough for the dependency check to run
    // against.
    Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    // The property is cleared in finally so that a failing assertion does not leave it set for
    // later tests in the same JVM.
    System.setProperty("standin.python", python.toString())
    try {
      val check = run("call", "JupyterDataInputValuesContributorExtensionPoint", "checkAndInstallDependenciesBeforeExecution", "nb.ipynb")
      assertTrue(check.contains("packages can't be installed into $python here: pandas"), check)
    } finally { System.clearProperty("standin.python") }
  }

  @Test
  fun `workspace facade previews, adds and detaches data`() {
    attachPeople()
    val preview = run("call", "DataSpellWorkspaceContextLlmFacade", "getTablePreview", "shop", "schema:main/table:people")
    // The preview lists column names and types, the row count and the rows as CSV.
    assertTrue(preview.contains("2 columns. Description:\n  Name 'id', Type 'INTEGER'") && preview.contains("The table has 2 rows.") && preview.contains("id,name\n1,Ann\n2,Bob"), preview)
    // An unknown table yields an empty result rather than an error.
    assertTrue(run("call", "DataSpellWorkspaceContextLlmFacade", "getTablePreview", "shop", "schema:main/table:nope").contains("result: \n"))
    // The recursive query inserts ids 1 through 150 into orders, so the preview has more rows than
    // it shows in full.
    DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("shop.db")).use { c ->
      c.createStatement().use { it.executeUpdate("insert into orders with recursive n(i) as (select 1 union all select i + 1 from n where i < 150) select i from n") }
    }
    val capped = run("call", "DataSpellWorkspaceContextLlmFacade", "getTablePreview", "shop", "schema:main/table:orders")
    // With 150 rows the preview reports the count as unknown, warns that it may be partial, and
    // still contains the row with id 100.
    assertTrue(capped.contains("The table has unknown number of rows, and the content below may show only part of it.") && capped.contains("\n100\n"), capped)
    assertTrue(run("call", "DataSpellWorkspaceContextLlmFacade", "addFileByPath", "missing.csv").contains("result: false"))
    // Tables are named as data source and table joined by a colon; both this attach and the detach
    // below report true.
    assertTrue(run("call", "DataSpellWorkspaceContextLlmFacade", "addTableByInfo", "shop:orders").contains("result: true"))
    assertTrue(run("call", "DataSpellWorkspaceContextLlmFacade", "detachTable", "shop:people", "null").contains("result: true"))
    val connected = run("call", "DataSpellWorkspaceContextLlmFacade", "getConnectedData")
    assertTrue(connected.contains("tableName=orders") && !connected.contains("tableName=people"), connected)
  }

  @Test
  fun `database facade finds tables case-insensitively and exports them`() {
    // The table, schema and data source names are given in different case from the stored ones and
    // still match.
    val found = run("call", "DatabaseLlmFacade", "findTables", "PEOPLE", "Main", "SHOP")
    assertTrue(found.contains("tableName=people, tableSchema=main, tableQualifiedName=main.people"), found)
    // An unknown schema finds nothing even when no data source is given.
    assertTrue(run("call", "DatabaseLlmFacade", "findTables", "people", "other", "null").contains("result: (none)"))
    assertTrue(run("call", "DatabaseLlmFacade", "exportTable", "people", "null", "shop", "TSV").contains("result: true"))
    // The export goes to people.tsv in the project directory, with a tab-separated header row and
    // a trailing newline.
    assertEquals("id\tname\n1\tAnn\n2\tBob\n", Files.readString(dir.resolve("people.tsv")))
  }

  @Test
  fun `api facade converts notebooks and scripts, lists formats and sets up a Miniconda SDK`() {
    Files.writeString(dir.resolve("nb.ipynb"), """{"cells": [{"cell_type": "markdown", "metadata": {}, "source": ["# T"]}, {"cell_type": "code", "metadata": {}, "source": ["x = 1"], "outputs": [], "execution_count": null}],
      "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    run("call", "DataSpellApiLlmFacade", "convertJupyterToPython", ".", "nb.ipynb", "nb.py")
    // The conversion writes percent-format cells: a markdown cell becomes commented lines under "#
    // %% [markdown]", a code cell stays as code under "# %%".
    assertEquals("# %% [markdown]\n# # T\n\n# %%\nx = 1\n", Files.readString(dir.resolve("nb.py")))
    // Converting to a .txt target yields null.
    assertTrue(run("call", "DataSpellApiLlmFacade", "convertPythonToJupyter", ".", "nb.py", "nb.txt").contains("result: null"))
    val formats = run("call", "DataSpellApiLlmFacade", "getJupyterExportFormats")
    // html is offered as an export format while webpdf is not.
    assertTrue(formats.contains("ExportFormat(id=html, title=HTML)") && !formats.contains("id=webpdf"), formats)
    // The export of a.csv is written as data.tsv, not a.tsv.
    assertTrue(run("call", "DataSpellApiLlmFacade", "exportData", "a.csv", "TSV").contains("file written: ${dir.resolve("data.tsv")}"))
    // Builds a home/miniconda3 layout with an executable conda script and a python symlink for the
    // SDK setup to find.
    val conda = Files.createDirectories(dir.resolve("home/miniconda3/bin"))
    Files.writeString(conda.resolve("conda"), "#!/bin/sh\n").toFile().setExecutable(true)
    Files.createSymbolicLink(conda.resolve("python"), Path.of("/usr/bin/python3"))
    val home = System.getProperty("user.home")
    // user.home points at the fake home for this call only and is restored in finally, even if the
    // call throws.
    System.setProperty("user.home", dir.resolve("home").toString())
    try { run("call", "DataSpellApiLlmFacade", "setUpMiniCondaSdk") } finally { System.setProperty("user.home", home) }
    val sdk = run("sdk")
    assertTrue(sdk.contains("project SDK: Miniconda (base)\nsdk Miniconda (base): "), sdk)
  }
}
