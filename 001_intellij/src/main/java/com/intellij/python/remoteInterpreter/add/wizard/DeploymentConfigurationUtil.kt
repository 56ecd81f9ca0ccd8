package com.intellij.python.remoteInterpreter.add.wizard

import com.intellij.openapi.project.Project
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebServers

object DeploymentConfigurationUtil {
  /** Makes the web server of the module's new SDK (or none) the project's default deployment. */
  @JvmStatic
  fun handleSshSdkSwitch(project: Project, webServerConfigId: String?) {
    // The id is stored as given, including null for an SDK without a web server.
    WebServers.getInstance(project).defaultServerId = webServerConfigId
  }
}
