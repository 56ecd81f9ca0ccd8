package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.ssh.channels.SftpChannel

internal suspend fun Pool.WithoutConnection.executeAndJoin(
  taskExecutor: CancellableTaskExecutor<PySshNewSyncExecutor.Task>,
  task: PySshNewSyncExecutor.Task,
) {
  // Same path, both flags cleared
  val server = (task as PySshNewSyncExecutor.Task.DeleteOnServer).copy(task.remotePath, false, false)
  // join suspends until the submitted copy finishes, so the caller resumes only after it
  // completes.
  taskExecutor.execute(server).join()
}
