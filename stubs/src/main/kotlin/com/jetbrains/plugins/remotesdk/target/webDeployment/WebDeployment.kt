// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk.target.webDeployment, written from this project's calls.
// Web servers (deployment configurations) are a setting: the "webServers" of <project>/.idea/remote.json.
package com.jetbrains.plugins.remotesdk.target.webDeployment

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetConfigurable
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase
import java.util.WeakHashMap
import javax.swing.Icon

data class WebServerConfig(val id: String, val name: String, val sshConfigId: String, val rootPath: String)

/** The project's web servers and the one deployment uses by default. */
class WebServers {
  val servers = mutableListOf<WebServerConfig>()
  var defaultServerId: String? = null

  companion object {
    /**
     * Servers live only in this weakly keyed per-project map, which starts empty on first request;
     * unlike the host, which persists deployment servers, nothing here loads or saves them.
     */
    private val projects = WeakHashMap<Project, WebServers>()
    @JvmStatic @Synchronized fun getInstance(project: Project): WebServers = projects.getOrPut(project) { WebServers() }
  }
}

class WebDeploymentTargetEnvironmentConfiguration : SshTargetEnvironmentConfigurationBase("ssh/web-deployment"), PersistentStateComponent<WebDeploymentTargetEnvironmentConfiguration.MyState> {
  class MyState : BaseState() {
    var webServerConfigId by string(null)
  }

  private var myState = MyState()
  override fun getState() = myState
  override fun loadState(state: MyState) { myState = state }

  fun findWebServerConfig(project: Project?): WebServerConfig? =
    (listOfNotNull(project) + com.intellij.openapi.project.ProjectManager.getInstance().openProjects)
      .firstNotNullOfOrNull { p -> WebServers.getInstance(p).servers.firstOrNull { it.id == myState.webServerConfigId } }

  override var projectRootOnTarget: String
    get() = findWebServerConfig(null)?.rootPath ?: ""
    set(value) {}
  override var useRsync: Boolean = false
  override fun setSshConfig(sshConfig: SshConfig?) {}
  override fun findSshConfig(project: Project?): SshConfig? = findWebServerConfig(project)?.let { server ->
    (listOfNotNull(project) + com.intellij.openapi.project.ProjectManager.getInstance().openProjects)
      .firstNotNullOfOrNull { SshConfigManager.getInstance(it).findConfigById(server.sshConfigId) }
  }
  override fun findRemoteCredentials(project: Project?): RemoteCredentials? = findSshConfig(project)?.copyToCredentials()
  override fun asSshConfiguration(project: Project?) = SshTargetEnvironmentConfiguration().also { it.setSshConfig(findSshConfig(project)) }
}

class WebDeploymentTargetType : TargetEnvironmentType<WebDeploymentTargetEnvironmentConfiguration>("ssh/web-deployment") {
  override val displayName = "SSH (deployment)"
  override val icon: Icon = AllIcons.Debugger.Console

  override fun createEnvironmentRequest(project: Project?, config: WebDeploymentTargetEnvironmentConfiguration): TargetEnvironmentRequest = SshRemoteEnvironmentRequest(project, config)
  override fun createDefaultConfig() = WebDeploymentTargetEnvironmentConfiguration()
  override fun duplicateConfig(config: WebDeploymentTargetEnvironmentConfiguration) =
    WebDeploymentTargetEnvironmentConfiguration().also { it.loadState(WebDeploymentTargetEnvironmentConfiguration.MyState().apply { loadFrom(config.getState().toMap()) }) }
  override fun createSerializer(config: WebDeploymentTargetEnvironmentConfiguration): PersistentStateComponent<*> = config
  override fun createConfigurable(project: Project, config: WebDeploymentTargetEnvironmentConfiguration, defaultLanguage: LanguageRuntimeType<*>?,
                                  parentConfigurable: Configurable?): Configurable = SshTargetConfigurable(project, config, defaultLanguage != null)
}
