package com.intellij.python.remoteInterpreter

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkProperties
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.impl.sshj.createDirectories
import com.jetbrains.python.PythonHelpersLocator
import java.nio.file.Files
import java.util.concurrent.Future
import kotlin.io.path.isDirectory
import kotlin.io.path.relativeTo

/** Copies the local Python helpers to the SDK's helpers folder on the SSH host. */
internal object PyHelpersUpload {
  /** Uploads on a pooled thread; [force] is accepted for the callers' sake, as every call uploads all helpers. */
  fun uploadAllHelpers(project: Project?, indicator: ProgressIndicator?, credentials: RemoteCredentials,
                       remoteSdkProperties: RemoteSdkProperties, force: Boolean): Future<*> =
    ApplicationManager.getApplication().executeOnPooledThread {
      // Without a helpers path the task fails before connecting, so nothing is uploaded and the
      // error surfaces through the returned Future.
      val helpersPath = remoteSdkProperties.helpersPath ?: error("no helpers path for ${credentials.host}")
      val localRoot = PythonHelpersLocator.getHelpersRoot()
      credentials.connectionBuilder(project, indicator).openFailSafeSftpChannel().use { channel ->
        Files.walk(localRoot).use { paths ->
          for (path in paths) {
            // The relative path is joined with "/" whatever the local separator. For example,
            // helpers path "/h" and local root/a/b.py give "/h/a/b.py"; the root itself gives
            // "/h/", trimmed to "/h".
            val remotePath = "$helpersPath/${path.relativeTo(localRoot).joinToString("/")}".trimEnd('/')
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are written.
            if (path.isDirectory()) channel.createDirectories(remotePath)
            else Files.newInputStream(path).use { input -> channel.outputStream(remotePath, false).use { input.copyTo(it) } }
          }
        }
      }
    }
}
