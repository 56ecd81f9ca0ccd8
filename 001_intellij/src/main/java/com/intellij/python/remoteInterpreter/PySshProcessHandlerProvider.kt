package com.intellij.python.remoteInterpreter

import com.intellij.execution.process.ProcessHandler
import com.intellij.ssh.process.SshProcess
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
    // Only SSH processes are handled; returning null lets other providers try.
    if (process is SshProcess) {
      val session = process.session

      // Port forwarding reuses the process's own SSH session.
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
