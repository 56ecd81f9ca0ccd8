// Stand-in for the host IDE's API of package com.intellij.ssh.process, written from this project's calls.
package com.intellij.ssh.process

import com.intellij.remote.RemoteProcess
import com.intellij.ssh.SshSession
import net.schmizz.sshj.connection.channel.direct.Session
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/** A command running on the server in a session channel of its own connection. */
class SshProcess(val session: SshSession, private val command: Session.Command) : RemoteProcess() {
  override fun getOutputStream(): OutputStream = command.outputStream
  override fun getInputStream(): InputStream = command.inputStream
  override fun getErrorStream(): InputStream = command.errorStream

  override fun waitFor(): Int {
    command.join()
    return exitValue()
  }

  override fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
    command.join(timeout, unit)
    return !command.isOpen
  }

  /**
   * Closed without exit status gives -1, a case java.lang.Process lacks.
   */
  override fun exitValue(): Int = command.exitStatus ?: if (command.isOpen) throw IllegalThreadStateException("running") else -1

  override fun isAlive(): Boolean = command.isOpen

  override fun destroy() {
    runCatching { command.close() }
    session.close()
  }
}
