// Stand-in for the host IDE's API of package com.intellij.openapi.application (read and write actions), written from this project's calls.
// The stand-in has no read/write locks: each action runs as it is; edtWriteAction runs on the event thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The action runs at once, while the IDE's smartReadAction waits until indexing ends.
 */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()

suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

object ReadAction {
  @JvmStatic fun <T, E : Throwable> compute(action: () -> T): T = action()
}
