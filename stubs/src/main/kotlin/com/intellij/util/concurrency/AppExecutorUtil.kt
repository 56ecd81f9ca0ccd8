// Stand-in for the host IDE's API of package com.intellij.util.concurrency, written from this project's calls.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.Executor

/**
 * A plain Executor here; the host's gives an ExecutorService.
 */
object AppExecutorUtil {
  /** Runs tasks on the application's pooled threads. */
  @JvmStatic fun getAppExecutorService(): Executor = Executor { ApplicationManager.getApplication().executeOnPooledThread(it) }
}
