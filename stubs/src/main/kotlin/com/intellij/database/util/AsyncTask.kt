// Stand-in for the host IDE's API of package com.intellij.database.util (AsyncTask), written from this project's calls.
package com.intellij.database.util

/** A task with a progress title; the stand-in runs it at once on the calling thread. */
class AsyncTask private constructor(val title: String) {
  fun sync(action: () -> Unit) = action()

  companion object {
    @JvmStatic fun frame(title: String) = AsyncTask(title)
    @JvmStatic fun captureModality(task: AsyncTask) = task
  }
}
