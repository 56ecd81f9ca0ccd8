/*
 * Copies one remote file to another remote path by streaming its bytes through a pooled SFTP
 * connection, returning the byte count.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.ssh.channels.SftpChannel
import kotlin.io.copyTo
import kotlin.io.use

internal suspend fun Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<Task>>.copyOnServer(
  task: Task.CopyOnServer
): Long {
  val connection = getConnection()
  // Both streams are closed by use even if copying throws, and the count from copyTo becomes the
  // result.
  return connection.inputStream(task.oldRemotePath).use {
    connection.outputStream(task.newRemotePath, false).use { output -> it.copyTo(output) }
  }
}
