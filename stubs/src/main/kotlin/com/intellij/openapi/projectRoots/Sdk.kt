// Stand-in for the host IDE's API of package com.intellij.openapi.projectRoots, written from this project's calls.
package com.intellij.openapi.projectRoots

/** An interpreter by its path. */
class Sdk(val homePath: String) {
  override fun toString() = homePath
}
