/*
 * Defines the target configuration that passes "ssh-new" to its base class; duplicate builds a
 * fresh instance and gives it a duplicated state.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

class SshNewTargetEnvironmentConfiguration : AbstractSshNewTargetEnvironmentConfiguration<SshNewTargetEnvironmentConfiguration>(
  "ssh-new"
) {
  override fun duplicate(): SshNewTargetEnvironmentConfiguration =
    SshNewTargetEnvironmentConfiguration().also { it._state = _state.duplicate() }
}
