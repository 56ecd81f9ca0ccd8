// Stand-in for the host IDE's API of package com.intellij.platform.ide.progress, written from this project's calls.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Prints the progress title and runs the work, blocking the caller until it ends. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  println("progress: $title")
  // No dialog is shown here, and the action runs on the calling thread.
  return runBlocking { action() }
}
