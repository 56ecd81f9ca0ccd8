// Stand-in for the host IDE's API of package com.jetbrains.python.run.target, written from this project's calls.
package com.jetbrains.python.run.target

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.value.TargetEnvironmentFunction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.remote.RemoteConnectionCredentialsWrapper

/** Where the Python helpers are on the target. */
class PythonHelpersMappings(val helpers: List<TargetEnvironmentFunction<out String?>>)

fun singleDirectoryPythonHelpersMappings(helpersRoot: TargetEnvironmentFunction<out String?>): PythonHelpersMappings = PythonHelpersMappings(listOf(helpersRoot))

interface HelpersAwareTargetEnvironmentRequest {
  val targetEnvironmentRequest: TargetEnvironmentRequest
  fun preparePyCharmHelpers(): PythonHelpersMappings
}

interface ConnectionCredentialsToTargetConfigurationConverter {
  fun tryConvert(connectionCredentials: RemoteConnectionCredentialsWrapper): TargetEnvironmentConfiguration?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ConnectionCredentialsToTargetConfigurationConverter>("Pythonid.connectionCredentialsToTargetConfigurationConverter")
  }
}
