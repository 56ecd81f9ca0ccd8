// Stand-in for the host IDE's API of package com.jetbrains.python.remote, written from this project's calls.
package com.jetbrains.python.remote

import com.intellij.execution.process.ProcessHandler
import java.nio.charset.Charset

class PyRemotePathMapper

/** Gives a local host and port that reach a port of the remote host. */
interface PyRemoteSocketToLocalHostProvider {
  fun getRemoteSocket(remotePort: Int): Pair<String, Int>
}

class PyRemoteProcessHandler private constructor(process: Process, val commandLine: String, charset: Charset, val pathMapper: PyRemotePathMapper,
                                                 val portForwarder: PyRemoteSocketToLocalHostProvider?, val runWithPty: Boolean) : ProcessHandler(process, charset) {
  companion object {
    @JvmStatic fun createProcessHandler(process: Process, commandLine: String, charset: Charset, pathMapper: PyRemotePathMapper,
                                        portForwarder: PyRemoteSocketToLocalHostProvider?, runWithPty: Boolean): PyRemoteProcessHandler =
      PyRemoteProcessHandler(process, commandLine, charset, pathMapper, portForwarder, runWithPty)
  }
}
