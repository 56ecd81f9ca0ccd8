/*
 * Registers the SSH target type under the id "ssh-new". Each environment request it builds starts
 * with one persistent upload root per content root of the project, mapped under the
 * configuration's project root on the target.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.project.Project

class SshNewTargetType :AbstractSshNewTargetType<SshNewTargetEnvironmentConfiguration>( "ssh-new") {
  init {
    // Runs on every construction of this type.
    ensurePySshNewAvailable()
  }

  override val displayName: String = "SSH"


  override fun createEnvironmentRequest(project: Project?, config: SshNewTargetEnvironmentConfiguration): TargetEnvironmentRequest {
    val request = SshNewTargetEnvironmentRequest(project, config)
    for (contentRoot in getContentRootPaths(project)) {
      val destFullPath = contentRoot.toString().localPathToRemote(config.projectRootOnTarget)
      request.uploadVolumes.add(TargetEnvironment.UploadRoot(contentRoot,
                                                             TargetEnvironment.TargetPath.Persistent(destFullPath), false))
    }
    return request
  }

  override fun createDefaultConfig(): SshNewTargetEnvironmentConfiguration = SshNewTargetEnvironmentConfiguration()

  override fun duplicateConfig(config: SshNewTargetEnvironmentConfiguration): SshNewTargetEnvironmentConfiguration =
    config.duplicate()
}
