package com.intellij.dataspell.remoteInterpreter.remote.ssh

/**
 * Fully qualified name of the message bundle resource holding this module's localized strings.
 */
private const val BUNDLE_FQN = "messages.DataSpellRemoteInterpreterBundle"
