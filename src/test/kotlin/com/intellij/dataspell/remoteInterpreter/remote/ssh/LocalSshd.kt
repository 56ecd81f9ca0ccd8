package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.standin.runIde
import java.nio.file.Files
import java.nio.file.Path

/** Debian's OpenSSH server on 127.0.0.1, started once for the tests by src/test/resources/local-sshd.sh. */
object LocalSshd {
  /**
   * Shared by every test: the script writes user_key and sshd.pid into this folder.
   */
  val dir: Path = Files.createTempDirectory("sshd")
  /**
   * Lazy, so sshd starts at most once per JVM, on the first test that needs the port.
   */
  val port: Int by lazy {
    val script = Path.of(LocalSshd::class.java.getResource("/local-sshd.sh")!!.toURI())
    val process = ProcessBuilder("bash", script.toString(), dir.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // readText returns only when stdout is closed, so this waits for the script to finish. The
    // trimmed output must be the port number alone, or toInt throws.
    val out = process.inputStream.bufferedReader().readText().trim()
    check(process.waitFor() == 0) { "sshd did not start: $out" }
    // Kills the daemon by the pid the script left in dir, once the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder("kill", Files.readString(dir.resolve("sshd.pid")).trim()).start().waitFor() })
    out.toInt()
  }

  /** A project folder with a file or two and remote settings: SSH configuration "local", target "server" syncing to [remoteRoot]. */
  fun project(root: Path, remoteRoot: Path, excluded: String = ".idea;*.pyc", extra: String = ""): Path {
    val project = Files.createDirectories(root.resolve("project"))
    Files.createDirectories(project.resolve(".idea"))
    Files.writeString(project.resolve(".idea/remote.json"), """
      {"sshConfigs": [{"id": "local", "host": "127.0.0.1", "port": $port, "username": "${System.getProperty("user.name")}", "keyPath": "${dir.resolve("user_key")}"}],
       "targets": [{"name": "server", "typeId": "ssh-new", "state": {"sshConfigId": "local", "remotePath": "$remoteRoot", "excludedFilesGlob": "$excluded"}}],
       "sdks": [{"name": "Remote Python", "target": "server", "interpreterPath": "/usr/bin/python3"}],
       "projectSdk": "Remote Python"$extra}""")
    return project
  }

  /** Runs a launcher command in the stand-in IDE and returns what it printed. */
  fun launch(project: Path, vararg args: String): String {
    return runIde(project, *args)
  }
}
