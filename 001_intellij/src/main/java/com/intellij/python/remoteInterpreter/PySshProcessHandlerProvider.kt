/*
 * Supplies Python runs with a process handler for processes started over SSH. It pairs
 * PyRemoteProcessHandler with a forwarder that reaches remote ports through the same SSH session.
 * Any other kind of process gets null.
 */
package com.intellij.python.remoteInterpreter

import com.intellij.execution.process.ProcessHandler
import com.intellij.ssh.SshSession
import com.intellij.ssh.process.SshProcess
import com.jetbrains.python.remote.PyRemoteSocketToLocalHostProvider
import com.jetbrains.python.remote.PyRemotePathMapper
import com.jetbrains.python.remote.PyRemoteProcessHandler
import com.jetbrains.python.run.PyCustomProcessHandlerProvider
import java.nio.charset.Charset

internal class PySshProcessHandlerProvider : PyCustomProcessHandlerProvider {
  override fun tryCreateProcessHandler(
    process: Process,
    commandLine: String,
    charset: Charset,
    pathMapper: PyRemotePathMapper,
    runWithPty: Boolean,
  ): ProcessHandler? {
    // Only an SshProcess carries the session that the port tunnels need.
    if (process is SshProcess) {
      val session = process.session

      return PyRemoteProcessHandler.createProcessHandler(
        process,
        commandLine,
        charset,
        pathMapper,
        SshSessionPortForwarder(session),
        runWithPty
      )
    }

    return null
  }
}

/** Reaches a port of the remote host through a local tunnel of the process's SSH session. */
internal class SshSessionPortForwarder(private val session: SshSession) : PyRemoteSocketToLocalHostProvider {
  override fun getRemoteSocket(remotePort: Int): Pair<String, Int> =
    "127.0.0.1" to session.addLocalTunnelWithRandomLocalPort("127.0.0.1", remotePort)
}
