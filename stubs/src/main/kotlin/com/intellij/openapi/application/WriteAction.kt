// Stand-in for the host IDE's API of package com.intellij.openapi.application, written from this project's calls.
package com.intellij.openapi.application

/** The stand-in has no write lock: the action runs as it is. */
object WriteAction {
  inline fun <E : Throwable> run(action: () -> Unit) = action()
}
