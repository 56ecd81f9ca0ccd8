/*
 * Deletes a task's remote path through the pool's SFTP connection, as either a directory or a
 * file.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.ssh.channels.SftpChannel

internal suspend fun Pool<RequestScope<PySshNewSyncExecutor.Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<PySshNewSyncExecutor.Task>>.deleteOnServer(task: PySshNewSyncExecutor.Task) {
  // Casting fails for tasks other than DeleteOnServer, and the hint alone picks rmdir.
  if ((task as PySshNewSyncExecutor.Task.DeleteOnServer).isDirHint) {
    getConnection().rmdir(task.remotePath)
  } else {
    getConnection().rm(task.remotePath)
  }
}
