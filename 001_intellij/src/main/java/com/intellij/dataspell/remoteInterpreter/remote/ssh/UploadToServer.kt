/*
 * Copies a local file to its remote path over the pool's SFTP connection, creating parent
 * directories first and streaming in one-megabyte chunks, with a cancellation check before each
 * step.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.impl.sshj.createDirectories
import kotlinx.coroutines.yield
import java.nio.file.Files

internal suspend fun Pool<RequestScope<PySshNewSyncExecutor.Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<PySshNewSyncExecutor.Task>>.uploadToServer(task: PySshNewSyncExecutor.Task) {
  val localPath = (task as PySshNewSyncExecutor.Task.ClientToServer).localPath
  Files.newInputStream(localPath).use { inputFile ->
    yield()
    // Creates the parents of remotePath, so "/a/b/f.txt" gives "/a/b".
    getConnection().createDirectories(task.remotePath.substringBeforeLast('/'))
    yield()
    // append = false overwrites any existing remote file.
    getConnection().outputStream(task.remotePath, append = false).use { outputFile ->
      val bufferSize = 1024 * 1024
      val buffer = ByteArray(bufferSize)

      while (true) {
        yield()
        val bytes = inputFile.read(buffer)
        // read returns -1 at end of file, which ends the loop.
        if (bytes <= 0) break

        yield()
        outputFile.write(buffer, 0, bytes)
      }
    }
  }
}
