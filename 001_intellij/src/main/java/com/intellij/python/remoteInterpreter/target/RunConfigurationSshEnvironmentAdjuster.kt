/*
 * Adjusts Python run configurations that run over SSH, web deployment or Vagrant before the target
 * environment request is used. The Factory decides which SDKs get an adjuster and builds one per
 * SDK. adjust then sets PTY allocation from a registry flag, and for SSH requests also sets
 * whether to run as root via sudo. No extra run configuration UI is provided.
 */
package com.intellij.python.remoteInterpreter.target

import com.intellij.execution.configuration.AbstractRunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.target.RunConfigurationTargetEnvironmentAdjuster
import com.intellij.execution.target.TargetBasedSdks
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.RemoteSdks
import com.jetbrains.plugins.remotesdk.SshCredentialsType
import com.jetbrains.plugins.remotesdk.VagrantCredentialsType
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.vagrant.VagrantEnvironmentRequest
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

/**
 * The SDK is kept so that adjust can read its run-as-root-via-sudo setting.
 */
internal class RunConfigurationSshEnvironmentAdjuster(private val sdk: Sdk) : RunConfigurationTargetEnvironmentAdjuster {
  override fun adjust(targetEnvironmentRequest: TargetEnvironmentRequest,
                      runConfiguration: RunConfigurationBase<*>) {
    // Requests of any other type pass through unchanged.
    when (targetEnvironmentRequest) {
      is SshRemoteEnvironmentRequest -> {
        // The registry value is read on every call, so a change to the flag applies to the next
        // run without recreating the adjuster.
        targetEnvironmentRequest.isForcedPtyAllocation = isForcedPtyAllocationEnabledInRegistry()
        // The sudo setting applies only to SSH requests. The Vagrant branch sets PTY allocation
        // alone.
        targetEnvironmentRequest.setRunAsSudoViaRoot(PythonSdkType.isRunAsRootViaSudo(sdk))
      }
      is VagrantEnvironmentRequest -> {
        targetEnvironmentRequest.isForcedPtyAllocation = isForcedPtyAllocationEnabledInRegistry()
      }
    }
  }

  /**
   * Returning false matches createAdditionalRunConfigurationUI, which always returns null.
   */
  override fun providesAdditionalRunConfigurationUI(): Boolean = false

  override fun createAdditionalRunConfigurationUI(runConfiguration: AbstractRunConfiguration,
                                                  sdkGetter: () -> Sdk?): SettingsEditor<AbstractRunConfiguration>? = null

  class Factory : RunConfigurationTargetEnvironmentAdjuster.Factory {

    /**
     * An SDK qualifies if it is a Python SDK and is based either on one of three target types or
     * on one of the matching legacy credential types. For example, a Python SDK with Vagrant
     * credentials is accepted even though it is not target based.
     */
    override fun isEnabledFor(sdk: Sdk): Boolean =
      PythonSdkUtil.isPythonSdk(sdk) && (TargetBasedSdks.isBasedOnTargetType(sdk,
                                                                              "ssh/sftp") ||
                                         TargetBasedSdks.isBasedOnTargetType(sdk,
                                                                             "ssh/web-deployment") ||
                                         TargetBasedSdks.isBasedOnTargetType(sdk,
                                                                             "vagrant") ||
                                         RemoteSdks.isBasedOnCredentialsType(sdk,
                                                                             SshCredentialsType.Companion.getInstance()) ||
                                         RemoteSdks.isBasedOnCredentialsType(sdk,
                                                                             WebDeploymentCredentialsType.Companion.getInstance()) ||
                                         RemoteSdks.isBasedOnCredentialsType(sdk,
                                                                             VagrantCredentialsType.Companion.getInstance()))

    /**
     * Each call builds a new adjuster bound to the given SDK.
     */
    override fun createAdjuster(sdk: Sdk): RunConfigurationTargetEnvironmentAdjuster = RunConfigurationSshEnvironmentAdjuster(sdk)
  }

  companion object {
    /**
     * Shared by both request branches in adjust.
     */
    private fun isForcedPtyAllocationEnabledInRegistry(): Boolean = Registry.`is`(
      "python.run.configurations.allocate.pty.for.ssh.processes")
  }
}
