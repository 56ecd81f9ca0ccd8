/*
 * Plugs the SSH target into Python interpreter setup by supplying its target type, configuration
 * class, SDK name prefix and sync panel, and by claiming SSH configurations in isFor.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.project.Project
import com.jetbrains.python.target.ui.TargetPanelExtension

internal class PySshNewInterpreterTargetEnvironmentFactory : AbstractPySshNewInterpreterTargetEnvironmentFactory<SshNewTargetEnvironmentConfiguration, SshNewTargetEnvironmentRequest>() {
  init {
    // Runs on construction, before any override can be called.
    ensurePySshNewAvailable()
  }

  override val targetTypeClass: Class<SshNewTargetType> = SshNewTargetType::class.java

  override val sdkNamePrefix: String = "SSH"

  override val configurationClass: Class<SshNewTargetEnvironmentConfiguration> = SshNewTargetEnvironmentConfiguration::class.java

  override fun getPanelExtension(project: Project, configuration: TargetEnvironmentConfiguration): TargetPanelExtension? {
    // Only the concrete configuration gets a sync panel, so other accepted subclasses get null.
    return if (configuration is SshNewTargetEnvironmentConfiguration) {
      PySshNewProjectSyncPanelExtension(configuration)
    } else {
      null
    }
  }

  override fun isFor(configuration: TargetEnvironmentConfiguration): Boolean {
    // Accepts every subclass of the abstract configuration, a wider set than configurationClass
    // names.
    return configuration is AbstractSshNewTargetEnvironmentConfiguration<*>
  }

  override fun needAssociateWithModule(): Boolean {
    return false
  }
}
