/*
 * Returns the SFTP channel a request runs on: a pooled channel passed in is reused as is, and when
 * none is given a new fail-safe channel is opened from the SSH config's credentials.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.CancellableTaskExecutor.RequestScope
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Companion.LOG
import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.connectionBuilder

internal fun acquireSftpChannel(
  config: SshConfig,
  scope: RequestScope<Task>,
  maybeSftpChannel: SftpChannel?,
): SftpChannel {
  return if (maybeSftpChannel != null) {
    maybeSftpChannel.also {
      // Guarding on isTraceEnabled avoids building the message string when tracing is off.
      if (LOG.isTraceEnabled) {
        LOG.trace("Reused SFTP channel from pool $it and started $scope")
      }
    }
  }
  else {
    config.copyToCredentials().connectionBuilder().openFailSafeSftpChannel().also {
      if (LOG.isTraceEnabled) {
        LOG.trace("Created new SFTP channel $it and started $scope")
      }
    }
  }
}
