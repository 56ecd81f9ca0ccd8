// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
package com.intellij.util

object PlatformUtils {
  /** The stand-in IDE is the one this plug-in is made for. */
  @JvmStatic fun isDataSpell(): Boolean = true
}
