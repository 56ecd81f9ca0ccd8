/*
 * Handles a create-remote-directory task by calling createDirectories for its remote path on an
 * SFTP channel taken from the pool.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.impl.sshj.createDirectories

internal suspend fun Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<Task>>.createRemoteDirectory(
  task: Task.CreateRemoteDirectory
) {
  getConnection().createDirectories(task.remotePath)
}
