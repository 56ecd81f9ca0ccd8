// Stand-in for the host IDE's API of package com.intellij.openapi.application, written from this project's calls.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

class Application {
  private val running = AtomicInteger()
  /** The scope of the application's coroutines (services, actions); their work counts as background work. */
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }

  fun executeOnPooledThread(action: Runnable): Future<*> {
    running.incrementAndGet()
    return pool.submit {
      try { action.run() } catch (e: Throwable) { System.err.println("error: ${e}") ; e.printStackTrace() }
      finally { running.decrementAndGet() }
    }
  }

  /** Waits until no pooled task runs and the event queue has run what was posted. */
  fun waitForBackgroundWork(timeoutMillis: Long = 60_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    do {
      while (busy() && System.currentTimeMillis() < end) Thread.sleep(20)
      SwingUtilities.invokeAndWait { }
    } while (busy() && System.currentTimeMillis() < end)
  }

  private fun busy(): Boolean = running.get() > 0 || coroutineScope.coroutineContext[Job]!!.children.any { it.isActive }
}

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication(): Application = application
}

object PathManager {
  @JvmStatic fun getSystemPath(): String =
    System.getProperty("idea.system.path") ?: Files.createTempDirectory("ide-system").toString().also { System.setProperty("idea.system.path", it) }
}
