/*
 * Adds a single read-only row to the target dialog; both apply methods have empty bodies, so
 * nothing from this panel is written to the additional data or to the target configuration.
 */
package com.intellij.python.remoteInterpreter.add.target

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import com.jetbrains.python.target.ui.TargetPanelExtension

/** Shows which web server (deployment configuration) a web-deployment interpreter runs on; nothing on it is edited. */
class PySshTargetPanelExtension(private val project: Project, private val configuration: WebDeploymentTargetEnvironmentConfiguration) : TargetPanelExtension {
  override fun extendDialogPanelWithOptionalFields(panel: Panel) {
    val server = configuration.findWebServerConfig(project)
    // The row shows the server's name with its root path in parentheses, for example "prod
    // (/var/www)"; when the lookup finds no server, it shows "none".
    panel.row("Deployment configuration:") { text(server?.let { "${it.name} (${it.rootPath})" } ?: "none") }
  }

  override fun applyToAdditionalData(pyTargetAwareAdditionalData: PyTargetAwareAdditionalData) {}

  override fun applyToTargetConfiguration() {}
}
