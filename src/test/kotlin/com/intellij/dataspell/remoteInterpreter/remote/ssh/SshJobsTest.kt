/*
 * Runs the SSH remote-interpreter jobs as launcher commands against a project whose
 * .idea/remote.json points at the local OpenSSH server. It then checks both the printed output and
 * the files written on the server side. Because the server is this machine, everything synced
 * lands under remoteRoot with the project's absolute path appended, which the remote helper
 * computes. Each launch is a separate run on the same project folder, so target settings saved by
 * one launch are seen by the next.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.LocalSshd.launch
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

/** The SSH jobs through the stand-in IDE, as plugin.xml registers our code, against the local OpenSSH server. */
class SshJobsTest {
  /**
   * Per-test folder holding the project folder and the remote root.
   */
  @TempDir lateinit var dir: Path

  /**
   * A getter, so it is read from dir only when used, after JUnit has set dir.
   */
  private val remoteRoot get() = dir.resolve("remote")
  /**
   * Project with the default excluded globs .idea and *.pyc; extra is JSON text appended after
   * projectSdk.
   */
  private fun project(excluded: String = ".idea;*.pyc", extra: String = "") = LocalSshd.project(dir, remoteRoot, excluded, extra)
  /** Where the sync puts a project file on the server (the server is this machine). */
  private fun remote(project: Path, relative: String): Path = remoteRoot.resolve(project.resolve(relative).toString().removePrefix("/"))

  @Test
  fun `new and duplicated ssh-new targets are saved with the sync choices made while creating them`() {
    val project = project()
    // Creates target second through the wizard, filling its fields by label.
    val created = launch(project, "target", "new", "second", "--set", "SSH configuration=local", "--set", "Root directory=/srv/work", "--set", "Excluded paths=*.log")
    assertTrue(created.contains("wizard: Connection, Authentication, Introspection, Custom tool"), created)
    assertTrue(created.contains("[x] Automatically upload project files to the remote host"), created)
    // The saved state combines the chosen SSH configuration, root directory and excluded paths.
    assertTrue(created.contains("target second (ssh-new, SSH): {sshConfigId=local, remotePath=/srv/work, excludedFilesGlob=*.log}"), created)
    // Duplicating second into third keeps its remote path, which the saved file below confirms.
    launch(project, "target", "duplicate", "second", "third")
    val off = launch(project, "target", "new", "fourth", "--set", "SSH configuration=local", "--set", "Automatically upload project files to the remote host=false")
    // With upload off, remotePath is saved as null and the excluded globs fall back to .svn.
    assertTrue(off.contains("[/tmp/standin_projects] (disabled)") && off.contains("remotePath=null, excludedFilesGlob=.svn"), off)
    val saved = project.resolve(".idea/remote.json").readText()
    // The saved file holds the copy third with /srv/work, and still the original server target
    // with remoteRoot.
    assertTrue(saved.contains("\"name\" : \"third\"") && saved.contains("\"remotePath\" : \"/srv/work\"") && saved.contains("\"remotePath\" : \"$remoteRoot\""), saved)
  }

  @Test
  fun `a command runs over SSH with upload and download volumes and temporary roots removed`() {
    val project = project()
    Files.createDirectories(project.resolve("in"))
    Files.writeString(project.resolve("in/data.txt"), "payload")
    // The Python one-liner copies the uploaded file from UPLOAD_ROOT into DOWNLOAD_ROOT and prints
    // 6 * 7, so stdout must show 42.
    val out = launch(project, "target", "run", "server", "python3", "-c",
                     "import os, shutil; shutil.copy(os.environ['UPLOAD_ROOT'] + '/data.txt', os.environ['DOWNLOAD_ROOT'] + '/copy.txt'); print('ran', 6 * 7)",
                     "--upload", "in", "--download", "out")
    assertTrue(out.contains("process handler: PyRemoteProcessHandler"), out)
    assertTrue(out.contains("stdout: ran 42") && out.contains("exit code: 0"), out)
    // The download volume brings copy.txt back into the local out folder.
    assertEquals("payload", project.resolve("out/copy.txt").readText())
    // Both volumes got temporary remote roots, each printed with what became of it.
    val temporary = Regex("temporary root (\\S+): (\\w+)").findAll(out).toList()
    assertEquals(2, temporary.size, out)
    // Each temporary root lies under /tmp/StandIn_ssh_sync_tmp_ and was removed after the run.
    temporary.forEach { assertEquals("removed", it.groupValues[2], out); assertTrue(it.groupValues[1].startsWith("/tmp/StandIn_ssh_sync_tmp_")) }
  }

  @Test
  fun `project sync uploads at start and mirrors each file event`() {
    val project = project()
    Files.createDirectories(project.resolve("pkg"))
    Files.writeString(project.resolve("a.py"), "print(1)")
    Files.writeString(project.resolve("pkg/b.py"), "b")
    // skip.pyc matches the default *.pyc glob.
    Files.writeString(project.resolve("skip.pyc"), "x")
    // The sync command lists each remote file by its path without the leading slash, plus its
    // size; b holds one byte.
    assertTrue(launch(project, "sync").contains("remote: ${project.toString().removePrefix("/")}/pkg/b.py (1 bytes)"))
    assertEquals("print(1)", remote(project, "a.py").readText())
    // Neither the excluded file nor the .idea folder reaches the server.
    assertFalse(remote(project, "skip.pyc").exists() || remote(project, ".idea").exists())

    // From here each vfs command is one file event, and the server must mirror it by the end of
    // that launch.
    launch(project, "vfs", "write", "a.py", "print(2)")
    assertEquals("print(2)", remote(project, "a.py").readText())
    launch(project, "vfs", "rename", "a.py", "c.py")
    assertTrue(remote(project, "c.py").exists() && !remote(project, "a.py").exists())
    // Moving c.py into pkg/sub creates the new folder on the server and removes the old file.
    launch(project, "vfs", "move", "c.py", "pkg/sub")
    assertEquals("print(2)", remote(project, "pkg/sub/c.py").readText())
    assertFalse(remote(project, "c.py").exists())
    // Copies into lib, a folder that did not exist yet.
    launch(project, "vfs", "copy", "pkg/b.py", "lib/b.py")
    assertEquals("b", remote(project, "lib/b.py").readText())
    // Copying a folder copies its whole tree, sub/c.py included.
    launch(project, "vfs", "copy", "pkg", "pkg_copy")
    assertEquals("print(2)", remote(project, "pkg_copy/sub/c.py").readText())
    // Deleting pkg removes the whole remote folder but leaves the copies made from it.
    val deleted = launch(project, "vfs", "delete", "pkg")
    assertFalse(remote(project, "pkg").exists(), deleted)
    assertTrue(remote(project, "lib/b.py").exists() && remote(project, "pkg_copy/b.py").exists())
  }

  @Test
  fun `interpreter factories, helpers upload, adjuster, converter, usages and the deployment switch`() {
    // The extra JSON adds web server web1 and three targets, one each of ssh-new,
    // ssh/web-deployment and ssh/sftp, with one SDK per target; only Deployed runs through sudo.
    val project = project(extra = """,
       "webServers": [{"id": "web1", "name": "web", "sshConfigId": "local", "rootPath": "/srv"}],
       "targets": [{"name": "server", "typeId": "ssh-new", "state": {"sshConfigId": "local", "remotePath": "$remoteRoot"}},
                   {"name": "deploy", "typeId": "ssh/web-deployment", "state": {"webServerConfigId": "web1"}},
                   {"name": "plain", "typeId": "ssh/sftp", "state": {"sshConfigId": "local"}}],
       "sdks": [{"name": "Remote Python", "target": "server"}, {"name": "Deployed", "target": "deploy", "runAsRootViaSudo": true},
                {"name": "Plain", "target": "plain", "interpreterPath": "/usr/bin/python3"}]""")
    // The registry switch turns off PTY allocation for SSH processes, seen later as PTY false.
    val out = launch(project, "sdk", "--registry", "python.run.configurations.allocate.pty.for.ssh.processes=false")
    val user = System.getProperty("user.name")
    // The ssh-new factory is offered while the older SSH factory is hidden.
    assertTrue(out.contains("factory PySshNewInterpreterTargetEnvironmentFactory: available") && out.contains("factory PySshTargetEnvironmentFactory: hidden"), out)
    // Remote Python has no interpreter path, so its default name says unknown interpreter and
    // gives the user, the host and the server's port.
    assertTrue(out.contains("default name 'SSH unknown interpreter $user@127.0.0.1:${LocalSshd.port}', target type ssh-new"), out)
    assertTrue(out.contains("default name 'SSH (sftp://$user@127.0.0.1:${LocalSshd.port}/usr/bin/python3)', target type ssh/web-deployment, mutable null"), out)
    // Helpers are uploaded exactly once over the run.
    assertEquals(1, Regex("upload: HelpersAwareSshTargetEnvironmentRequest").findAll(out).count(), out)
    // PTY false comes from the registry switch, sudo true from the Deployed SDK.
    assertTrue(out.contains("adjusted request: PTY false, sudo true"), out)
    assertTrue(out.contains("upload roots mapped by HelpersAwareSshTargetEnvironmentRequestHandler: HelpersAwareSshTargetEnvironmentRequest"), out)
    // Three configuration classes are reported as remote SDK usages for Python, and 0 with a
    // project.
    assertTrue(out.contains("remote SDK usages (Python): SshNewTargetEnvironmentConfiguration, WebDeploymentTargetEnvironmentConfiguration, SshTargetEnvironmentConfiguration; with a project: 0"), out)
    // Web server web1 converts to an ssh/web-deployment target; SSH credentials convert to null.
    assertTrue(out.contains("converted web server web1: ssh/web-deployment {webServerConfigId=web1}") && out.contains("converted SSH credentials: null"), out)
    // Using an SDK on the deployment target makes web1 the default deployment; an ssh/sftp SDK
    // gives none.
    assertTrue(launch(project, "sdk", "use", "Deployed").contains("default deployment: web1"))
    assertTrue(launch(project, "sdk", "use", "Plain").contains("default deployment: null"))
    // An SDK added on deploy becomes the project SDK but leaves the default deployment null.
    assertTrue(launch(project, "sdk", "add", "Added", "deploy").contains("project SDK: Added, default deployment: null"))
  }

  @Test
  fun `with the feature switch off no ssh-new part registers`() {
    val project = project()
    Files.writeString(project.resolve("a.py"), "x")
    // Turns the ssh-new feature off; System properties are global to the JVM, so finally clears it
    // for the following tests.
    System.setProperty("dataspell.remote.ssh.new", "false")
    try {
      val out = launch(project, "sdk")
      // The target saved as ssh-new is reported as unregistered instead of being loaded.
      assertTrue(out.contains("target server: type ssh-new is not registered"), out)
      assertFalse(out.contains("PySshNewInterpreterTargetEnvironmentFactory"), out)
      // With the switch off, a file write triggers no sync, so the remote root is never created.
      launch(project, "vfs", "write", "b.py", "y")
      assertFalse(remoteRoot.exists())
    } finally { System.clearProperty("dataspell.remote.ssh.new") }
  }
}
