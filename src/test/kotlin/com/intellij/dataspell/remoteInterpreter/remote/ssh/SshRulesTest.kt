/*
 * Checks the smaller rules under the SSH jobs: excluded-glob matching, mapping local paths under a
 * remote root, and how volume roots are chosen and cleaned up. It also covers how file events
 * across excluded names turn into sync work, deletes with retries, the connection pool's capacity,
 * and request grouping in CancellableTaskExecutor. Tests that need a server use the local OpenSSH
 * server through LocalSshd; since that server is this machine, remote effects are checked on local
 * paths. Tests that capture output swap System.out and restore it in finally.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.LocalSshd.launch
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.execution.target.TargetEnvironment.DownloadRoot
import com.intellij.execution.target.TargetEnvironment.TargetPath
import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.standin.Options
import com.intellij.standin.RemoteProject
import com.intellij.standin.StandInIde
import com.intellij.standin.startProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists

/** The rules the SSH jobs rest on. */
class SshRulesTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `excluded globs match names, folders anywhere and leading folders, blanks dropped`() {
    // A fresh configuration excludes nothing, so a.pyc is included.
    val config = SshNewTargetEnvironmentConfiguration()
    assertTrue(config.isPathIncluded(Path.of("/p/a.pyc")))
    // The glob list splits on semicolons, trims each entry and drops blank ones, leaving *.pyc,
    // .git and build.
    config.excludedFilesGlob = " *.pyc; ;.git ;build"
    assertFalse(config.isPathIncluded(Path.of("/p/a.pyc")))
    // .git excludes any path with a folder of that name anywhere in it.
    assertFalse(config.isPathIncluded(Path.of("/p/.git/config")))
    // build excludes a relative path whose first folder is build.
    assertFalse(config.isPathIncluded(Path.of("build/out.txt")))
    assertTrue(config.isPathIncluded(Path.of("/p/a.py")))
    // Matching is by whole name: builds is not build.
    assertTrue(config.isPathIncluded(Path.of("/p/builds/a.py")))
    config.excludedFilesGlob = ""
    // An empty glob string is stored as null in the state.
    assertNull(config.getState().excludedFilesGlob)
  }

  @Test
  fun `local paths go under the remote root, canonical and system independent`() {
    // The local absolute path is appended to the remote root.
    assertEquals("/tmp/r/home/u/p/a.py", "/home/u/p/a.py".localPathToRemote("/tmp/r"))
    // .. is resolved, and the trailing slashes of both path and root are dropped.
    assertEquals("/tmp/r/home/p", "/home/u/../p/".localPathToRemote("/tmp/r/"))
    // For a Windows path, the drive letter becomes a folder and backslashes become slashes.
    assertEquals("/tmp/r/C/x/y", "C:\\x\\y".localPathToRemote("/tmp/r"))
  }

  @Test
  fun `remote roots of volumes are persistent as given, temporary under the parent with the prefix or under tmp`() {
    val project = LocalSshd.project(dir, dir.resolve("remote"))
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    // The options name the project and the sync command.
    val ide = StandInIde(project, Options(listOf(project.toString(), "sync")))
    try {
      ide.startProject()
      // The request from target server already carries the project upload volume, which becomes
      // roots[0] below.
      val request = RemoteProject.target("server").createEnvironmentRequest(ide.project)
      // A temporary root whose parent ends in / and whose prefix starts with /.
      request.uploadVolumes.add(UploadRoot(project, TargetPath.Temporary(parentDirectory = "$dir/", prefix = "/run_")))
      // A temporary download root with no parent or prefix.
      request.downloadVolumes.add(DownloadRoot(null, TargetPath.Temporary()))
      val environment = request.prepareEnvironment(TargetProgressIndicator.EMPTY)
      val roots = environment.uploadVolumes.values.map { it.targetRoot }
      // The project volume is persistent: the remote root followed by the project's absolute path.
      assertEquals(dir.resolve("remote").toString() + project, roots[0])
      // The temporary root is the parent, one slash, run_ and 27 word characters, so the doubled
      // slash between parent and prefix is collapsed.
      assertTrue(Regex("${Regex.escape(dir.toString())}/run_\\w{27}").matches(roots[1]), roots[1])
      val download = environment.downloadVolumes.values.single()
      // Without a parent, the root goes under /tmp with the StandIn_ssh_sync_tmp_ prefix, and a
      // local folder is created to receive the download.
      assertTrue(download.targetRoot.startsWith("/tmp/StandIn_ssh_sync_tmp_") && Files.isDirectory(download.localRoot))
      // Shutdown removes temporary roots in background work, so the test waits before checking.
      environment.shutdown()
      ApplicationManager.getApplication().waitForBackgroundWork()
      // Temporary remote roots and the local download folder are gone; the persistent project root
      // stays.
      assertFalse(Path.of(roots[1]).exists() || Path.of(download.targetRoot).exists() || download.localRoot.exists())
      assertTrue(Path.of(roots[0]).exists())
    } finally { ide.exit(); System.setOut(old) }
  }

  @Test
  fun `copy, move and rename across the excluded globs become an upload, a delete or nothing`() {
    val remoteRoot = dir.resolve("remote")
    val project = LocalSshd.project(dir, remoteRoot)
    Files.writeString(project.resolve("a.py"), "a")
    Files.writeString(project.resolve("x.pyc"), "x")
    // Where the server keeps a project file: the remote root plus the file's absolute path.
    fun remote(name: String) = remoteRoot.resolve(project.resolve(name).toString().removePrefix("/"))
    launch(project, "sync")
    // Renaming the excluded x.pyc to the included x.py uploads it, content and all.
    launch(project, "vfs", "rename", "x.pyc", "x.py")
    assertEquals("x", Files.readString(remote("x.py")))
    // Copying to the excluded name b.pyc uploads nothing.
    val copied = launch(project, "vfs", "copy", "a.py", "b.pyc")
    assertFalse(remote("a.py").exists() || remote("b.pyc").exists(), copied)
    // Moving an excluded file into a folder keeps it off the server as well.
    launch(project, "vfs", "move", "b.pyc", "sub")
    assertFalse(remote("sub/b.pyc").exists())
  }

  @Test
  fun `delete retries a wrong folder hint as a file and empties a folder before removing it, unless retries are off`() {
    val user = System.getProperty("user.name")
    // SSH configuration built directly for the local server, without a project.
    val ssh = SshConfig("local", "127.0.0.1", LocalSshd.port, user, LocalSshd.dir.resolve("user_key").toString())
    // Server and client are the same machine, so these local files are the ones the deletes act
    // on.
    Files.createDirectories(dir.resolve("full/sub"))
    Files.writeString(dir.resolve("full/sub/f.txt"), "f")
    Files.writeString(dir.resolve("file.txt"), "f")
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    try {
      val executor = PySshNewSyncExecutor.instance()
      runBlocking {
        // The folder hint is wrong for a plain file; the delete is retried as a file.
        executor.executeAndWait(ssh, Task.DeleteOnServer(dir.resolve("file.txt").toString(), isDirHint = true))
        // A non-empty folder with retries off: the delete fails, the file survives, and an error
        // is printed.
        executor.executeAndWait(ssh, Task.DeleteOnServer(dir.resolve("full/sub").toString(), retryOnFailure = false))
        assertTrue(dir.resolve("full/sub/f.txt").exists())
        // With retries on, full is emptied first and then removed.
        executor.executeAndWait(ssh, Task.DeleteOnServer(dir.resolve("full").toString()))
      }
      ApplicationManager.getApplication().waitForBackgroundWork()
    } finally { System.setOut(old); ApplicationManager.getApplication().disposeServices() }
    assertFalse(dir.resolve("file.txt").exists() || dir.resolve("full").exists(), out.toString())
    // Only the no-retry delete prints an error; the retried deletes print none.
    assertEquals(1, Regex("error: Failed to handle").findAll(out.toString()).count(), out.toString())
  }

  @Test
  fun `pool lends at most its capacity and gives the slot back when connecting fails`() = runBlocking {
    val attempts = AtomicInteger()
    val created = AtomicInteger()
    // Capacity 2. The connector throws for the first two attempts, then reuses the connection it
    // is given or makes a new one, and every connection passes the check.
    val pool = Pool<Int, Int>(2, { _, old -> if (attempts.incrementAndGet() <= 2) error("refused") else old ?: created.incrementAndGet() }) { _, _ -> true }
    // Two failed borrows: had their slots not been given back, capacity would drop to zero and the
    // next block would time out.
    repeat(2) { assertThrows(IllegalStateException::class.java) { runBlocking { pool.withConnection(it, Unit) { getConnection() } } } }
    val lent = AtomicInteger()
    val most = AtomicInteger()
    withTimeout(5000) {
      // Five concurrent borrowers each hold a connection for 50 ms while most records the peak
      // number held at once.
      List(5) { i -> launch(Dispatchers.Default) { pool.withConnection(i, Unit) { getConnection(); most.accumulateAndGet(lent.incrementAndGet(), ::maxOf); delay(50); lent.decrementAndGet() } } }
        .forEach { it.join() }
    }
    // The peak equals the capacity.
    assertEquals(2, most.get())
    // Only two connections are ever created, and the other three borrows reuse them.
    assertEquals(2, created.get(), "two new connections after the failures, then reused")
  }

  @Test
  fun `nested requests keep their group id, new ones get another, only running requests are shown as others`() = runBlocking {
    // SupervisorJob keeps one failing request from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val seen = mutableListOf<Pair<String, Long>>()
    val others = mutableMapOf<String, List<String>>()
    // The handler runs with the executor as receiver, so it can start nested requests: parent
    // starts child and waits for it, and slow lasts 300 ms.
    val executor = CancellableTaskExecutor<String>(scope, "test", { request ->
      synchronized(seen) { seen.add(request.request to request.groupId) }
      if (request.request == "parent") execute("child").join()
      if (request.request == "slow") delay(300)
    }) { current, old -> synchronized(others) { others[current.request] = old.map { it.request }.toList() } }
    executor.execute("parent").join()
    executor.execute("other").join()
    val slow = executor.execute("slow")
    executor.execute("fast").join()
    slow.join()
    val ids = seen.toMap()
    // child was started inside parent's handler, so it shares parent's group id.
    assertEquals(ids["parent"], ids["child"])
    // A request started from outside gets a new group id.
    assertNotEquals(ids["parent"], ids["other"])
    // When child starts, parent is still running and is listed as the other.
    assertEquals(listOf("parent"), others["child"])
    // parent and child are done before other starts, so other sees none.
    assertEquals(emptyList<String>(), others["other"])
    // fast starts while slow sleeps, so slow is its only other.
    assertEquals(listOf("slow"), others["fast"])
  }
}
