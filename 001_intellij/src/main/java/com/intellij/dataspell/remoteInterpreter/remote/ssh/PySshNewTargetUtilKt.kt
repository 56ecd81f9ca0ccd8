/*
 * Helpers for the new SSH target: a feature gate read from a system property, collection of a
 * project's local content roots, and mapping of a local path string onto a remote root.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.notebooks.core.remote.RemotePath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.project.rootManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path

fun ensurePySshNewAvailable() {
  // Defaults to true, so the feature is off only when the property is explicitly set to false.
  val available = SystemProperties.getBooleanProperty("dataspell.remote.ssh.new", true)
  if (!available) throw ExtensionNotApplicableException.create()
}


/**
 * A null project yields an empty set, and the LinkedHashSet keeps module order while dropping
 * roots that several modules share.
 */
fun getContentRootPaths(project: Project?): LinkedHashSet<Path> = runReadAction {
  val modules = project?.modules ?: emptyArray()
  modules.flatMapTo(LinkedHashSet()) { module ->
    module.rootManager
      .contentRoots
      .filter { it.isInLocalFileSystem }
      .map { it.toNioPath() }
  }
}

// Places the escaped, system-independent local path under the remote root and canonicalizes the result
@VisibleForTesting
fun String.localPathToRemote(remoteRoot: String): String {
  return FileUtil.toCanonicalPath(
    "$remoteRoot/${RemotePath.escapeLocalPathForRemoteUsage((FileUtil.toSystemIndependentName(this)))}", '/', true
  )
}
