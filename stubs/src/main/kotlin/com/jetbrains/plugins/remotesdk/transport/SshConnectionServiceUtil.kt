// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk.transport, written from this project's calls.
package com.jetbrains.plugins.remotesdk.transport

import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SshSessionKey

object SshConnectionServiceUtil {
  @JvmStatic fun remoteCredentialsToSessionKey(credentials: RemoteCredentials): SshSessionKey =
    SshSessionKey(credentials.host, credentials.port, credentials.userName)
}
