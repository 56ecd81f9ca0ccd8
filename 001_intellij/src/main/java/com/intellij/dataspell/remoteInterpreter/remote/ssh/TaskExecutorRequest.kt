/*
 * Lets a CancellableTaskExecutor of sync tasks hand one request scope to the sync executor's
 * handleRequest, passing itself along with the SSH config and the SFTP channel pool.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.config.unified.SshConfig

private suspend fun CancellableTaskExecutor<PySshNewSyncExecutor.Task>.runTaskExecutorRequest(
  syncExecutor: PySshNewSyncExecutor,
  config: SshConfig,
  sftpChannelPoolInstance: Pool<RequestScope<Task>, SftpChannel>,
  scope: RequestScope<Task>,
) {
  syncExecutor.handleRequest(this, config, sftpChannelPoolInstance, scope)
}
