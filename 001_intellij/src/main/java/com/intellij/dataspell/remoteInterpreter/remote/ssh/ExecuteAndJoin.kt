package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.ssh.channels.SftpChannel

internal suspend fun Pool.WithoutConnection.executeAndJoin(
  taskExecutor: CancellableTaskExecutor<PySshNewSyncExecutor.Task>,
  task: PySshNewSyncExecutor.Task,
) {
  // The task is submitted as given
  val server = task
  // join suspends until the submitted task finishes, so the caller resumes only after it
  // completes.
  taskExecutor.execute(server).join()
}
