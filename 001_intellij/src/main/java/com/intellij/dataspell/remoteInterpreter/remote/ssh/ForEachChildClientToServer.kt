/*
 * Splits a client-to-server upload into one task per child path and runs them concurrently,
 * returning once all finish.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun Iterable<Path>.forEachChildClientToServer(
  executor: CancellableTaskExecutor<Task>,
  task: Task.ClientToServer
) = coroutineScope {
  forEach { child ->
    launch {
      // Each child keeps the parent's filter; remote "/srv/data" with child "a.txt" gives
      // "/srv/data/a.txt", and join waits for that task.
      executor.execute(
        Task.ClientToServer(
          localPath = child,
          remotePath = "${task.remotePath}/${child.name}",
          localPathFilter = task.localPathFilter
        )
      ).join()
    }
  }
}
