/*
 * Downloads a remote file or directory to a local path over a pooled SFTP connection, passing the
 * local path as a string.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.ssh.channels.SftpChannel

internal suspend fun Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<Task>>.downloadServerToClient(
  task: Task.ServerToClient
) {
  getConnection().downloadFileOrDir(task.remotePath, task.localPath.toString())
}
