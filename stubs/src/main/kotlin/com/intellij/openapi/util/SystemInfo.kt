// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}
