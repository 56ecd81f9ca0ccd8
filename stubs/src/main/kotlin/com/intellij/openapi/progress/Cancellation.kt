// Stand-in for the host IDE's API of package com.intellij.openapi.progress, written from this project's calls.
package com.intellij.openapi.progress


object Cancellation {
  /** The stand-in's progress has no cancel button, so nothing is ever cancelled. */
  @JvmStatic fun checkCancelled() {}
}
