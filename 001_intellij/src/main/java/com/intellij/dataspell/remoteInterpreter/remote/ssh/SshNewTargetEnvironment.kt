/*
 * Represents a prepared SSH target environment that holds the resolved upload, download and
 * port-binding maps and hands the real work to top-level helpers. Processes are started by
 * createProcessOnSshTarget with the stored SSH config. Shutdown passes this environment, the
 * config and the session to shutdownSshTarget, which removes the tunnels and schedules cleanup of
 * temporary volumes.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.ResolvedPortBinding
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.SshSession
import com.intellij.ssh.config.unified.SshConfig

class SshNewTargetEnvironment(
  override val request: SshNewTargetEnvironmentRequest,
  private val sshConnection: SshSession,
  private val sshConfig: SshConfig,
  override val uploadVolumes: Map<UploadRoot, UploadableVolume>,
  override val downloadVolumes: Map<DownloadRoot, DownloadableVolume>,
  override val targetPortBindings: Map<TargetPortBinding, ResolvedPortBinding>,
  override val localPortBindings: Map<LocalPortBinding, ResolvedPortBinding>
) : TargetEnvironment(request) {

  override val targetPlatform: TargetPlatform = request.targetPlatform

  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process {
    return createProcessOnSshTarget(request.project(), sshConfig, commandLine, indicator)
  }

  override fun shutdown() = shutdownSshTarget(this, sshConfig, sshConnection)
}
