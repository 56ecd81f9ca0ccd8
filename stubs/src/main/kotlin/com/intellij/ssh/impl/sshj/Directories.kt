// Stand-in for the host IDE's API of package com.intellij.ssh.impl.sshj, written from this project's calls.
package com.intellij.ssh.impl.sshj

import com.intellij.ssh.channels.SftpChannel

/** Creates the remote directory and its missing parents. */
fun SftpChannel.createDirectories(path: String) = sftpCall { sftp.mkdirs(path) }
