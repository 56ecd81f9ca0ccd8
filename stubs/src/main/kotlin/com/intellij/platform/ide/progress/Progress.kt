// Stand-in for the host IDE's API of package com.intellij.platform.ide.progress, written from this project's calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Prints the progress title, then runs the work in the caller's coroutine. */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("progress: $title")
  return coroutineScope { action() }
}
