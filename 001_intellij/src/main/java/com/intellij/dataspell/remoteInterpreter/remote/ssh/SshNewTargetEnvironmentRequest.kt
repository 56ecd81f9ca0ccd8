/*
 * Builds the concrete SSH environment and volume objects for one SSH configuration, as overrides
 * of the abstract SSH request base. The environment receives this request, the open session, the
 * inherited sshConfig and the resolved volume and port-binding maps, while each volume is tied to
 * the configuration's project root on the target.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.ResolvedPortBinding
import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.project.Project
import com.intellij.ssh.SshSession
import java.nio.file.Path

private const val LOCALHOST = "localhost"

class SshNewTargetEnvironmentRequest(project: Project?,
                                     configuration: SshNewTargetEnvironmentConfiguration
) : AbstractSshNewTargetEnvironmentRequest<SshNewTargetEnvironmentConfiguration, SshNewVolume>(
  project, configuration) {

  override fun makeSshTargetEnvironment(sshConnection: SshSession,
                                        uploadVolumes: Map<TargetEnvironment.UploadRoot, TargetEnvironment.UploadableVolume>,
                                        downloadVolumes: Map<TargetEnvironment.DownloadRoot, TargetEnvironment.DownloadableVolume>,
                                        targetPortBindings: Map<TargetEnvironment.TargetPortBinding, ResolvedPortBinding>,
                                        localPortBindings: Map<TargetEnvironment.LocalPortBinding, ResolvedPortBinding>): SshNewTargetEnvironment =
    SshNewTargetEnvironment(this, sshConnection, sshConfig, uploadVolumes, downloadVolumes,
                            targetPortBindings, localPortBindings)

  /**
   * The volume uses projectRootOnTarget to skip uploads already covered by project content roots,
   * and isPathIncluded to filter the files it sends.
   */
  override fun makeSshNewVolume(localRootPath: Path, remotePath: String): SshNewVolume =
    SshNewVolume(sshConfig, localRootPath, remotePath, configuration.projectRootOnTarget, configuration::isPathIncluded)

  /**
   * The copy shares the same configuration object; only the four binding and volume collections
   * are copied into it.
   */
  override fun duplicate(): SshNewTargetEnvironmentRequest = SshNewTargetEnvironmentRequest(project(), configuration).also {
    it.localPortBindings.addAll(localPortBindings)
    it.targetPortBindings.addAll(targetPortBindings)
    it.downloadVolumes.addAll(downloadVolumes)
    it.uploadVolumes.addAll(uploadVolumes)
  }
}
