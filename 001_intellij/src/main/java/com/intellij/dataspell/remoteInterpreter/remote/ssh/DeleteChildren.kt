/*
 * Deletes a server directory's listed children by queuing one DeleteOnServer task per child,
 * concurrently, and suspends until all complete.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task.DeleteOnServer
import com.intellij.ssh.channels.SftpChannel.FileInfo
import com.intellij.ssh.channels.isDir

private suspend fun Iterable<FileInfo>.deleteChildren(
  myExecutor: CancellableTaskExecutor<Task>,
  task: DeleteOnServer,
) {
  // Child paths join remotePath and name with a slash; join() keeps this call suspended until each
  // task ends.
  forEachConcurrent { child ->
    myExecutor.execute(DeleteOnServer("${task.remotePath}/${child.name}", child.attrs.isDir)).join()
  }
}
