package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.text.nullize
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfigurationBase

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Abstract base class for SSH target environment configurations.
 * Extends [SshTargetEnvironmentConfigurationBase] and implements [PersistentStateComponent].
 *
 * @param Self The type of the configuration (returned by [duplicate])
 * @param id The identifier for this configuration
 */
abstract class AbstractSshNewTargetEnvironmentConfiguration<Self : AbstractSshNewTargetEnvironmentConfiguration<Self>>(id: String)
  : SshTargetEnvironmentConfigurationBase(id), PersistentStateComponent<AbstractSshNewTargetEnvironmentConfiguration.State> {

  protected var _state: State = State()

  /**
   * Path to the project root on the target machine.
   * Provides access to the project root directory on the remote system.
   */
  override var projectRootOnTarget: String
    get() = _state.remotePath ?: ""
    set(value) {
      // Empty strings are stored as null, so an empty value and an unset value persist identically
      // and both read back as "".
      _state.remotePath = value.nullize()
    }

  internal var excludedFilesGlob: String
    get() = _state.excludedFilesGlob ?: ""
    set(value) {
      _state.excludedFilesGlob = value.nullize()
    }

  /**
   * Entries are separated by ';' and trimmed, blanks dropped: " *.pyc; ;build " gives {"*.pyc",
   * "build"}.
   */
  private val splitExcludedFilesGlob
    get() = excludedFilesGlob.split(';')
      .asSequence()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .toHashSet()

  fun isPathIncluded(path: Path): Boolean {
    // A path is excluded when any pattern matches it as a trailing name, as a directory anywhere
    // in the path, or as a leading directory; an empty glob list includes every path.
    return splitExcludedFilesGlob.none {
      val fs = FileSystems.getDefault()
      fs.getPathMatcher("glob:**/$it").matches(path) ||
      fs.getPathMatcher("glob:**/$it/**").matches(path) ||
      fs.getPathMatcher("glob:$it/**").matches(path)
    }
  }

  /**
   * Creates a copy of this configuration.
   * Used when the configuration needs to be cloned.
   */
  abstract fun duplicate(): Self

  /**
   * Gets the persistent state of this configuration.
   *
   * @return The current state of the configuration
   */
  override fun getState(): State {
    return _state
  }

  /**
   * Loads the persistent state into this configuration.
   *
   * @param state The state to load
   */
  override fun loadState(state: State) {
    // The passed state object is kept by reference, not copied; later changes to it affect this
    // configuration.
    _state = state
  }

  /**
   * Whether rsync is used.
   */
  override var useRsync: Boolean = false

  override fun setSshConfig(sshConfig: SshConfig?) {
    _state.sshConfigId = sshConfig?.id.nullize()
  }

  override fun findSshConfig(project: Project?): SshConfig? {
    // A blank stored id is treated as no SSH config.
    val id = _state.sshConfigId.nullize() ?: return null
    // If the given project does not know the id, every open project is searched and the first
    // match wins.
    return SshConfigManager.getInstance(project).findConfigById(id)
           ?: ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { p ->
             SshConfigManager.getInstance(p).findConfigById(id)
           }
  }

  override fun findRemoteCredentials(project: Project?): RemoteCredentials? {
    return findSshConfig(project)?.copyToCredentials()
  }

  override fun asSshConfiguration(project: Project?): SshTargetEnvironmentConfiguration {
    TODO("Not yet implemented")
  }

  /**
   * Simple state holder for SSH configuration.
   */
  class State : BaseState() {
    var sshConfigId by string(null)
    var remotePath by string(null)
    var excludedFilesGlob by string(null)

    /**
     * Creates a copy of this state.
     */
    fun duplicate(): State {
      // Copies every persistent field; a field added to State must also be copied here or
      // duplicates will lose it.
      val clone = State()
      clone.sshConfigId = this.sshConfigId
      clone.remotePath = this.remotePath
      clone.excludedFilesGlob = this.excludedFilesGlob
      return clone
    }
  }

}
