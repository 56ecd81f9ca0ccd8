// Stand-in for the host IDE's API of package com.intellij.util.concurrency, written from this project's calls.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import javax.swing.SwingUtilities

/** Runs tasks of a tree model on pooled threads. */
class Invoker private constructor(val description: String) {
  /**
   * Tasks may overlap here; the host's runs them one at a time.
   */
  fun invoke(task: Runnable) = ApplicationManager.getApplication().executeOnPooledThread(task)

  companion object {
    @JvmStatic fun forBackgroundThreadWithoutReadAction(owner: Any) = Invoker(owner.toString())
  }
}

interface InvokerSupplier {
  fun getInvoker(): Invoker
}

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "must run on the event thread" }
}
