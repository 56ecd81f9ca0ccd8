// Stand-in for the host IDE's API of package com.intellij.ssh.config.unified, written from this project's calls.
// The SSH configurations are a setting: the "sshConfigs" of <project>/.idea/remote.json.
package com.intellij.ssh.config.unified

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteCredentialsHolder

data class SshConfig(val id: String, val host: String, val port: Int, val username: String, val keyPath: String?, val name: String = "$username@$host:$port") {
  fun copyToCredentials(): RemoteCredentials = RemoteCredentialsHolder(host, port, username, keyPath)
}

class SshConfigManager {
  val configs = mutableListOf<SshConfig>()

  fun findConfigById(id: String): SshConfig? = configs.firstOrNull { it.id == id }

  companion object {
    private val application = SshConfigManager()
    private val projects = java.util.WeakHashMap<Project, SshConfigManager>()

    /** The project's configurations; without a project, the application's (none in the stand-in). */
    @JvmStatic @Synchronized fun getInstance(project: Project?): SshConfigManager =
      if (project == null) application else projects.getOrPut(project) { SshConfigManager() }
  }
}
