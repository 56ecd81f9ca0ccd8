/*
 * Looks up localized remote-interpreter messages in the messages.DataSpellRemoteInterpreterBundle
 * resource bundle and formats each key with the given parameters.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE_FQN = "messages.DataSpellRemoteInterpreterBundle"

object DataSpellRemoteInterpreterBundle : DynamicBundle(DataSpellRemoteInterpreterBundle::class.java, BUNDLE_FQN) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE_FQN) key: String, vararg params: Any): String = getMessage(key, *params)
}
