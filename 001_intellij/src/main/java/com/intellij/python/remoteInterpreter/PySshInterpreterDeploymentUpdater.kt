/*
 * Watches module roots and the SDK table of a project. When a module's Python SDK comes to point
 * at a different web server configuration, it calls
 * DeploymentConfigurationUtil.handleSshSdkSwitch. The project service keeps a snapshot mapping
 * each module to a config id and compares it with a new one on every roots change. Ids of SDKs
 * just added to the table are remembered, so the first change to them is not treated as a switch.
 * The project-opened listener only instantiates the service, which takes the initial snapshot.
 */
package com.intellij.python.remoteInterpreter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.python.remoteInterpreter.add.wizard.DeploymentConfigurationUtil
import com.intellij.util.asSafely
import com.jetbrains.plugins.remotesdk.target.webDeployment.WebDeploymentTargetEnvironmentConfiguration
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.statistics.modules
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import java.util.WeakHashMap

@Service(Service.Level.PROJECT)
internal class PySshInterpreterDeploymentUpdater(private val project: Project) {
  /**
   * Modules without a Python SDK are absent here, while modules whose SDK has no web-deployment
   * config map to "".
   */
  private var webServerConfigIds: Map<Module, String> = makeWebServerConfigIds()
  private val expectedWebServerConfigIdsToIgnore: HashSet<String> = HashSet()

  class ModuleRootListener(private val project: Project) : com.intellij.openapi.roots.ModuleRootListener {
    override fun rootsChanged(event: ModuleRootEvent) {
      project.service<PySshInterpreterDeploymentUpdater>().modulesUpdate()
    }
  }

  class SdkTableListener(private val project: Project) : ProjectJdkTable.Listener {
    override fun jdkAdded(jdk: Sdk) {
      project.service<PySshInterpreterDeploymentUpdater>().sdkAdded(jdk)
    }
  }

  class PySshProjectManagerListener : ProjectManagerListener {
    override fun projectOpened(project: Project) {
      project.service<PySshInterpreterDeploymentUpdater>()
    }
  }

  private fun sdkAdded(sdk: Sdk) {
    val id = sdk.getWebServerConfigId()
    if (id.isNotEmpty()) expectedWebServerConfigIdsToIgnore += id
  }

  private fun modulesUpdate() {
    val newWebServerConfigIds = makeWebServerConfigIds()
    for ((module, newId) in newWebServerConfigIds) {
      // A module missing from the old snapshot counts as "", so a new module whose SDK has a
      // config id is handled as a switch.
      val id = webServerConfigIds.getOrDefault(module, "")
      if (id != newId) {
        // remove returns true only once per recorded id, so a single change to a freshly added SDK
        // is skipped.
        if (expectedWebServerConfigIdsToIgnore.remove(newId)) continue
        // An empty id, meaning the SDK no longer resolves to a web server config, is passed on as
        // null.
        DeploymentConfigurationUtil.handleSshSdkSwitch(project, newId.ifEmpty { null })
      }
    }
    webServerConfigIds = newWebServerConfigIds
  }

  private fun makeWebServerConfigIds(): Map<Module, String> {
    // Weak keys let disposed modules fall out of the snapshot without explicit cleanup.
    val newWebServerConfigIds = WeakHashMap<Module, String>()
    for (module in project.modules) {
      module.pythonSdk?.getWebServerConfigId()?.let { newWebServerConfigIds[module] = it }
    }
    return newWebServerConfigIds
  }

  /**
   * Gives "" when the data is not target-aware, the target is another kind, or no web server
   * config is found for this project.
   */
  private fun Sdk.getWebServerConfigId(): String =
    (sdkAdditionalData as? PyTargetAwareAdditionalData)?.targetEnvironmentConfiguration
      .asSafely<WebDeploymentTargetEnvironmentConfiguration>()?.findWebServerConfig(project)?.id ?: ""
}
