/*
 * Converts legacy connection credentials into a target environment configuration, but only for web
 * deployment credentials, which become a web deployment configuration pointing at the same web
 * server config id. Legacy SSH credential holders are logged as an error and yield null, as does
 * any other credential type.
 */
package com.intellij.python.remoteInterpreter.target

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.remote.RemoteConnectionCredentialsWrapper
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.remote.WebDeploymentCredentialsHolder
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.python.run.target.ConnectionCredentialsToTargetConfigurationConverter

private class SshCredentialsToTargetConfigurationConverter : ConnectionCredentialsToTargetConfigurationConverter {
  override fun tryConvert(connectionCredentials: RemoteConnectionCredentialsWrapper): TargetEnvironmentConfiguration? =
    when (val credentials = connectionCredentials.credentials) {
      is RemoteCredentialsHolder -> {
        // An error is logged rather than an exception thrown, so the caller just receives null.
        thisLogger().error(
          "Converting legacy `RemoteCredentialsHolder` with `SshCredentialsType` to target configuration is not supported")
        null
      }
      is WebDeploymentCredentialsHolder -> WebDeploymentTargetEnvironmentConfiguration().apply {
        // The configuration is populated through loadState with a fresh state that carries only
        // the web server config id.
        loadState(WebDeploymentTargetEnvironmentConfiguration.MyState().apply {
          webServerConfigId = credentials.webServerConfigId
        })
      }
      else -> null
    }
}
