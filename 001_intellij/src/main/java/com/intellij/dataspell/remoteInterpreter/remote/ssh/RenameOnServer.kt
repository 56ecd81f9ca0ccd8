/*
 * Renames a path on the server from oldRemotePath to newRemotePath, using the SFTP connection held
 * by the current WithConnection receiver.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task.RenameOnServer
import com.intellij.ssh.channels.SftpChannel

internal suspend fun Pool<RequestScope<Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<Task>>.renameOnServer(
  task: RenameOnServer,
) {
  // Any exception from rename propagates to the caller, since nothing here catches it.
  getConnection().rename(task.oldRemotePath, task.newRemotePath)
}
