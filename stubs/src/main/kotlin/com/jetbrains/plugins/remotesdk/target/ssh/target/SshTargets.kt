// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk.target.ssh.target, written from this project's calls.
// The stock SSH target ("ssh/sftp"): its configuration, request, type and settings page.
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.BaseTargetEnvironmentRequest
import com.intellij.execution.target.BrowsableTargetEnvironmentType
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetBrowserHints
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.dsl.builder.panel
import java.awt.Component
import java.awt.event.ActionListener
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

abstract class SshTargetEnvironmentConfigurationBase(typeId: String) : TargetEnvironmentConfiguration(typeId) {
  abstract var projectRootOnTarget: String
  abstract var useRsync: Boolean
  /** The SSH configuration the settings page edits. */
  var sshUiData: SshConfig? = null
  abstract fun setSshConfig(sshConfig: SshConfig?)
  abstract fun findSshConfig(project: Project?): SshConfig?
  abstract fun findRemoteCredentials(project: Project?): RemoteCredentials?
  abstract fun asSshConfiguration(project: Project?): SshTargetEnvironmentConfiguration
}

class SshTargetEnvironmentConfiguration : SshTargetEnvironmentConfigurationBase("ssh/sftp"), PersistentStateComponent<SshTargetEnvironmentConfiguration.MyState> {
  class MyState : BaseState() {
    var sshConfigId by string(null)
    var projectRootOnTarget by string(null)
  }

  private var myState = MyState()
  override fun getState() = myState
  override fun loadState(state: MyState) { myState = state }

  override var projectRootOnTarget: String
    get() = myState.projectRootOnTarget ?: ""
    set(value) { myState.projectRootOnTarget = value }
  override var useRsync: Boolean = false
  override fun setSshConfig(sshConfig: SshConfig?) { myState.sshConfigId = sshConfig?.id }
  override fun findSshConfig(project: Project?): SshConfig? = myState.sshConfigId?.let { SshConfigManager.getInstance(project).findConfigById(it) }
  override fun findRemoteCredentials(project: Project?): RemoteCredentials? = findSshConfig(project)?.copyToCredentials()
  override fun asSshConfiguration(project: Project?) = this
}

/** The request of the stock SSH and web-deployment targets; the stand-in does not prepare their environments. */
class SshRemoteEnvironmentRequest(val project: Project?, override val configuration: SshTargetEnvironmentConfigurationBase) : BaseTargetEnvironmentRequest() {
  override val targetPlatform = TargetPlatform(Platform.UNIX)
  override val projectPathOnTarget: String get() = configuration.projectRootOnTarget
  var isForcedPtyAllocation: Boolean = false
  var isRunAsSudoViaRoot: Boolean = false
    private set

  fun setRunAsSudoViaRoot(value: Boolean) { isRunAsSudoViaRoot = value }

  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment =
    throw UnsupportedOperationException("the stand-in prepares no environment of the stock ${configuration.typeId} target")

  override fun duplicate(): TargetEnvironmentRequest = SshRemoteEnvironmentRequest(project, configuration).also {
    it.uploadVolumes.addAll(uploadVolumes)
    it.downloadVolumes.addAll(downloadVolumes)
    it.isForcedPtyAllocation = isForcedPtyAllocation
    it.isRunAsSudoViaRoot = isRunAsSudoViaRoot
  }
}

/** Shows the SSH configuration a target uses. */
class SshTargetConfigurable(private val project: Project, private val config: SshTargetEnvironmentConfigurationBase, private val withRuntime: Boolean) : Configurable {
  override fun getDisplayName() = config.displayName
  /**
   * The page only shows the configuration's name: isModified is always false, apply stores nothing
   * and withRuntime is never read, unlike the host's page, which edits the connection.
   */
  override fun createComponent(): JComponent = panel { row("SSH configuration") { text(config.findSshConfig(project)?.name ?: "none") } }
  override fun isModified() = false
  override fun apply() {}
}

class SshTargetType : TargetEnvironmentType<SshTargetEnvironmentConfiguration>("ssh/sftp"), BrowsableTargetEnvironmentType {
  override val displayName = "SSH"
  override val icon: Icon = AllIcons.Debugger.Console

  override fun createEnvironmentRequest(project: Project?, config: SshTargetEnvironmentConfiguration): TargetEnvironmentRequest = SshRemoteEnvironmentRequest(project, config)
  override fun createDefaultConfig() = SshTargetEnvironmentConfiguration()
  override fun duplicateConfig(config: SshTargetEnvironmentConfiguration) =
    SshTargetEnvironmentConfiguration().also { it.loadState(SshTargetEnvironmentConfiguration.MyState().apply { loadFrom(config.getState().toMap()) }) }
  override fun createSerializer(config: SshTargetEnvironmentConfiguration): PersistentStateComponent<*> = config
  override fun createConfigurable(project: Project, config: SshTargetEnvironmentConfiguration, defaultLanguage: LanguageRuntimeType<*>?,
                                  parentConfigurable: Configurable?): Configurable = SshTargetConfigurable(project, config, defaultLanguage != null)

  /** The stand-in has no remote browser: the button does nothing. */
  override fun <T : Component> createBrowser(project: Project, title: String, textComponentAccessor: TextComponentAccessor<T>, component: T,
                                             configurationSupplier: Supplier<out TargetEnvironmentConfiguration>, targetBrowserHints: TargetBrowserHints) =
    ActionListener { println("dialog: $title (no remote browser in the stand-in)") }
}
