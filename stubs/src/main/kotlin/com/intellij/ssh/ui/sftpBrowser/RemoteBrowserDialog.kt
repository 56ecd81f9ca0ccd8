// Stand-in for the host IDE's API of package com.intellij.ssh.ui.sftpBrowser, written from this project's calls.
// The dialog asks for the remote path through the launcher's --input answers.
package com.intellij.ssh.ui.sftpBrowser

import com.intellij.openapi.project.Project
import com.intellij.ssh.channels.SftpChannel

class SftpRemoteBrowserProvider(val channel: SftpChannel)

class RemoteBrowserDialog(
  private val provider: SftpRemoteBrowserProvider,
  project: Project?,
  showFiles: Boolean,
  private val remotePath: String?,
  allowFastFileTransfers: Boolean,
) {
  var result: String = remotePath ?: ""
    private set

  /** Lists the start folder and takes no choice: the stand-in dialog is cancelled. */
  fun showAndGet(): Boolean {
    println("dialog: remote browser at ${remotePath ?: "/"}: " + provider.channel.ls(remotePath ?: "/").joinToString { it.name })
    return false
  }
}
