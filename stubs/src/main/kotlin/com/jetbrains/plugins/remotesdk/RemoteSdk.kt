// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk, written from this project's calls.
package com.jetbrains.plugins.remotesdk

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.CredentialsType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.processBuilder

/** Tells which kinds of remote SDK a language's SDKs use. */
abstract class RemoteSdkUsagesProvider {
  abstract fun getLanguage(): Language
  abstract fun getRemoteSdkTypes(project: Project?): List<Class<*>>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<RemoteSdkUsagesProvider>("com.intellij.remoteSdkUsagesProvider")
  }
}

object RemoteSdkUtil {
  /** Connects and gives the helpers folder in the remote user's home. */
  @JvmStatic fun testConnectionAndEnsureHelpersPath(project: Project?, credentials: RemoteCredentials, indicator: ProgressIndicator?, defaultHelpersName: String?): String {
    val process = credentials.connectionBuilder(project, indicator).processBuilder(GeneralCommandLine("sh", "-c", "printf %s \"\$HOME\"")).start()
    try {
      val home = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { "cannot read the home folder of ${credentials.userName}@${credentials.host}" }
      return "$home/${defaultHelpersName ?: ".helpers"}"
    } finally { process.destroy() }
  }
}

class SshCredentialsType private constructor() : CredentialsType("ssh") {
  companion object {
    private val instance = SshCredentialsType()
    fun getInstance() = instance
  }
}

class VagrantCredentialsType private constructor() : CredentialsType("vagrant") {
  companion object {
    private val instance = VagrantCredentialsType()
    fun getInstance() = instance
  }
}

class WebDeploymentCredentialsType private constructor() : CredentialsType("web-deployment") {
  companion object {
    private val instance = WebDeploymentCredentialsType()
    fun getInstance() = instance
  }
}
