/*
 * Connects SSH and web-deployment targets to the Python interpreter target machinery. It
 * recognises their configurations, builds environment requests, names new SDKs and offers a
 * settings panel for web deployment. Each request is created by the target configuration itself
 * and then wrapped by createSshRequest into a helpers-aware request, which needs the SSH
 * credentials that the configuration resolves for the project. The reported target type is looked
 * up by its id among the registered target type extensions.
 */
package com.intellij.python.remoteInterpreter

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.remoteInterpreter.add.target.PySshTargetPanelExtension
import com.intellij.python.remoteInterpreter.target.HelpersAwareSshTargetEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.target.PyTargetAwareAdditionalData

class PySshTargetEnvironmentFactory : PythonInterpreterTargetEnvironmentFactory {
  override fun getPythonTargetInterpreter(sdkAdditionalData: PyTargetAwareAdditionalData, project: Project?): HelpersAwareTargetEnvironmentRequest? {
    // A configuration whose request is not an SshRemoteEnvironmentRequest yields null instead of a
    // cast failure.
    val request = sdkAdditionalData.targetEnvironmentConfiguration?.createEnvironmentRequest(project) as? SshRemoteEnvironmentRequest
    return if (request != null) createSshRequest(request, sdkAdditionalData) else null
  }

  override fun getPythonTargetInterpreter(sdk: Sdk, project: Project): HelpersAwareTargetEnvironmentRequest? {
    val sdkModificator = sdk.sdkModificator
    val request = (sdkModificator.sdkAdditionalData as? PyTargetAwareAdditionalData)?.let { getPythonTargetInterpreter(it, project) }
    // The commit is queued onto the EDT inside a write action, so it can run after the request has
    // already been returned.
    runInEdt {
      ApplicationManager.getApplication().runWriteAction {
        sdkModificator.commitChanges()
      }
    }
    return request
  }

  override fun packageManagementSupported(evConfiguration: TargetEnvironmentConfiguration): Boolean? {
    // Other configurations get null rather than false, so only SSH-based ones receive a definite
    // answer.
    return if (evConfiguration is SshTargetEnvironmentConfigurationBase) true else null
  }

  override fun isFor(configuration: TargetEnvironmentConfiguration): Boolean {
    return configuration is SshTargetEnvironmentConfiguration || configuration is WebDeploymentTargetEnvironmentConfiguration
  }

  override val targetType: TargetEnvironmentType<*>
    get() = getWebDeploymentTargetType()

  /**
   * Only the web-deployment type id is reported as mutable; every other configuration gets null.
   */
  override fun isMutable(configuration: TargetEnvironmentConfiguration): Boolean? = if (configuration.typeId == "ssh/web-deployment") true else null

  override fun getDefaultSdkName(project: Project?, data: PyTargetAwareAdditionalData, version: String?): String? {
    val conf = data.targetEnvironmentConfiguration
    return when {
      // Both branches narrow conf to a type the private overload accepts; any other configuration
      // gets no default name.
      conf is SshTargetEnvironmentConfiguration -> getDefaultSdkName(project, conf, data.interpreterPath)
      conf is WebDeploymentTargetEnvironmentConfiguration -> getDefaultSdkName(project, conf, data.interpreterPath)
      else -> null
    }
  }
  private fun getDefaultSdkName(project: Project?, conf: SshTargetEnvironmentConfigurationBase, interpreterPath: String?): String {
    val host = conf.findSshConfig(project)?.let { sshConfig ->
      "${sshConfig.username}@${sshConfig.host}:${sshConfig.port}"
    }
    return "SSH (sftp://$host${interpreterPath})"
  }

  override fun getPanelExtension(project: Project, configuration: TargetEnvironmentConfiguration): PySshTargetPanelExtension? {
    return when (configuration) {
      is WebDeploymentTargetEnvironmentConfiguration -> PySshTargetPanelExtension(project, configuration)
      else -> null
    }
  }
}

/**
 * Wraps a request of the stock SSH or web-deployment target so that the Python helpers are uploaded over the SSH
 * connection of its configuration before the interpreter runs.
 */
internal fun createSshRequest(request: SshRemoteEnvironmentRequest, data: PyTargetAwareAdditionalData): HelpersAwareSshTargetEnvironmentRequest {
  // Missing credentials throw IllegalStateException, while the factory's other unsupported cases
  // return null.
  val credentials = request.configuration.findRemoteCredentials(request.project)
                    ?: throw IllegalStateException("No SSH configuration for target ${request.configuration.displayName}")
  return HelpersAwareSshTargetEnvironmentRequest(request, credentials, data)
}

/** The registered web-deployment target type, which the SDKs of this factory are based on. */
internal fun getWebDeploymentTargetType(): TargetEnvironmentType<*> =
  TargetEnvironmentType.EXTENSION_NAME.getExtensionList().first { it.id == "ssh/web-deployment" }
