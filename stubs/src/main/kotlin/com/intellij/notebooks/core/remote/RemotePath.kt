// Stand-in for the host IDE's API of package com.intellij.notebooks.core.remote, written from this project's calls.
package com.intellij.notebooks.core.remote

object RemotePath {
  /** A local path as a path under a remote root: a drive letter loses its colon ("C:/a" gives "C/a"). */
  @JvmStatic fun escapeLocalPathForRemoteUsage(path: String): String = path.replace(Regex("^/?([A-Za-z]):"), "$1")
}
