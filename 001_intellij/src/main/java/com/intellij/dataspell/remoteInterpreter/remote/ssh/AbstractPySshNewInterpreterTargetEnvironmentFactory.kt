package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.remoteInterpreter.target.HelpersAwareSshTargetEnvironmentRequest
import com.intellij.remote.RemoteSdkProperties
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.target.PyTargetAwareAdditionalData

/**
 * Abstract factory for creating remote interpreter environments using SSH connections.
 * This factory is responsible for creating remote Python interpreters that can be used in a target environment.
 *
 * @param C The type of configuration for the SSH target environment
 * @param R The type of request for the SSH target environment
 */
abstract class AbstractPySshNewInterpreterTargetEnvironmentFactory<C : AbstractSshNewTargetEnvironmentConfiguration<C>, R : AbstractSshNewTargetEnvironmentRequest<C, *>> : PythonInterpreterTargetEnvironmentFactory {

  /**
   * The class type of the target type associated with this factory.
   */
  protected abstract val targetTypeClass: Class<out AbstractSshNewTargetType<*>>

  /**
   * The prefix used for naming SDKs created by this factory.
   * This prefix is used in conjunction with interpreter details to create human-readable SDK names.
   */
  protected abstract val sdkNamePrefix: String

  /**
   * Gets the configuration class associated with this factory.
   * This method is used for type-safe casting of configurations.
   *
   * @return The configuration class for this factory
   */
  protected abstract val configurationClass: Class<C>

  /**
   * Retrieves or configures the Python interpreter target environment if applicable to the given SDK and project.
   * This method determines whether the SDK's additional data is target-aware and creates the corresponding
   * target environment request if possible.
   *
   * @param sdk The SDK for which the Python target interpreter needs to be retrieved or configured.
   * @param project The current project in which the operation is performed.
   * @return A `HelpersAwareTargetEnvironmentRequest` if the SDK is compatible and a valid target environment is created;
   * `null` otherwise.
   */
  override fun getPythonTargetInterpreter(
    sdk: Sdk,
    project: Project
  ): HelpersAwareTargetEnvironmentRequest? {
    val sdkData = sdk.sdkAdditionalData as? PyTargetAwareAdditionalData ?: return null
    val sshTargetEnvironmentConfiguration = sdkData.getSshTargetEnvironmentConfiguration()
    // Returns null when the configuration is missing or its request is not an SSH request, so the
    // SDK is treated as not belonging to this factory.
    val request = sshTargetEnvironmentConfiguration?.createEnvironmentRequest(project) as? AbstractSshNewTargetEnvironmentRequest<*, *> ?: return null
    val remoteCredentials = request.sshConfig.copyToCredentials()

    // The cast assumes the target-aware additional data also implements RemoteSdkProperties; if it
    // does not, this throws ClassCastException rather than returning null.
    val helpersAwareTargetRequest = HelpersAwareSshTargetEnvironmentRequest(request, remoteCredentials, sdkData as RemoteSdkProperties)

    return helpersAwareTargetRequest
  }

  override val targetType: TargetEnvironmentType<*>
    get() = TargetEnvironmentType.EXTENSION_NAME.findExtensionOrFail(targetTypeClass)

  /**
   * Every configuration handled here is reported as mutable, regardless of its contents.
   */
  override fun isMutable(configuration: TargetEnvironmentConfiguration): Boolean = true

  override fun getDefaultSdkName(project: Project?, data: PyTargetAwareAdditionalData, version: String?): String? {
    val conf = data.getSshTargetEnvironmentConfiguration() ?: return null
    val sshConfig = conf.findSshConfig(project)
    // Port 22 is omitted from the label, so a config on port 2222 yields "user@host:2222" while
    // one on 22 yields "user@host".
    val isDefaultPort = sshConfig?.port == 22
    val label = if (sshConfig != null)
      "${sshConfig.username}@${sshConfig.host}${if (isDefaultPort) "" else ":" + sshConfig.port.toString()}"  // NON-NLS
    else null

    // When no SSH config is found, label is null and the name ends with the literal text "null"; a
    // missing version becomes "unknown interpreter".
    return "$sdkNamePrefix ${version ?: "unknown interpreter"} $label"
  }

  /**
   * Extension function to safely cast `PyTargetAwareAdditionalData` into its SSH configuration type if possible.
   *
   * This method attempts to retrieve the target environment configuration from the `PyTargetAwareAdditionalData`,
   * cast it to the expected configuration class, and return the resulting instance. If the cast fails or the
   * target environment configuration is not compatible, the method returns `null`.
   *
   * @receiver The `PyTargetAwareAdditionalData` instance from which the configuration is retrieved.
   * @return The configuration class of type `C` if the target environment configuration exists and is compatible;
   * `null` otherwise.
   */
  private fun PyTargetAwareAdditionalData.getSshTargetEnvironmentConfiguration(): C? {
    // Class.cast throws on a configuration of another type; runCatching turns that into null so
    // callers can treat foreign configurations as absent. A null configuration casts to null.
    return runCatching {
      configurationClass.cast(targetEnvironmentConfiguration)
    }.getOrNull()
  }

  override fun packageManagementSupported(evConfiguration: TargetEnvironmentConfiguration): Boolean? {
    // Null rather than false means this factory gives no answer for configurations of other
    // classes.
    return if (configurationClass.isAssignableFrom(evConfiguration.javaClass)) true else null
  }
}
