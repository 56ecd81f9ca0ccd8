/*
 * Suspends while the given cancellable executor runs one sync task.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

internal suspend fun executeTask(
  taskExecutor: CancellableTaskExecutor<PySshNewSyncExecutor.Task>,
  task: PySshNewSyncExecutor.Task
) {
  taskExecutor.execute(task)
}
