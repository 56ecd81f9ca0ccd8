// Stand-in for the host IDE's API of package com.intellij.openapi.application, written from this project's calls.
package com.intellij.openapi.application

/** Runs [action]; the stand-in has no read lock. */
suspend fun <T> readAction(action: () -> T): T = action()
