// Stand-in for the host IDE's API of package com.intellij.openapi.application, written from this project's calls.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

class Application : ComponentManager {
  private val running = AtomicInteger()
  /** Application services: interface name to implementation name, from plugin.xml. */
  val serviceImplementations = java.util.concurrent.ConcurrentHashMap<String, String>()

  fun invokeLater(action: Runnable) = SwingUtilities.invokeLater(action)

  fun <T, E : Throwable> runWriteIntentReadAction(action: () -> T): T = action()

  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }
  private val services = linkedMapOf<Class<*>, Any>()
  val messageBus = com.intellij.util.messages.MessageBus()
  private val job = SupervisorJob()

  /** The scope of the application's coroutines; waitForBackgroundWork waits for them too. */
  val coroutineScope = CoroutineScope(job + Dispatchers.Default)

  @Synchronized
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = serviceImplementations[serviceClass.name]?.let { Class.forName(it) }
    // An unregistered class fails here, while the IDE's getService returns null for it.
    require(implementation != null || serviceClass.isAnnotationPresent(Service::class.java)) { "not a service: ${serviceClass.name}" }
    val ctor = (implementation ?: serviceClass).declaredConstructors.first { it.parameterCount == 0 }
    ctor.isAccessible = true
    return serviceClass.cast(ctor.newInstance().also { services[serviceClass] = it })
  }

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  /**
   * The action runs at once on any thread without a lock, while the IDE requires the event thread
   * for a write action.
   */
  fun <T> runWriteAction(action: () -> T): T = action()

  /** True while a service's coroutine scope has running coroutines. */
  private fun servicesBusy(): Boolean = synchronized(this) { services.values.toList() }
    .any { s -> (s as? CoroutineScope)?.coroutineContext?.get(Job)?.children?.any() == true }

  /** Disposes the application services. */
  fun disposeServices() = synchronized(this) { services.values.toList().also { services.clear() } }.filterIsInstance<Disposable>().forEach { it.dispose() }

  private fun busy() = running.get() > 0 || job.children.any { it.isActive } || servicesBusy()

  fun executeOnPooledThread(action: Runnable): Future<*> {
    running.incrementAndGet()
    return pool.submit {
      try { action.run() } catch (e: Throwable) { System.err.println("error: ${e}") ; e.printStackTrace() }
      finally { running.decrementAndGet() }
    }
  }

  /** Background work that is not a pooled task (a coroutine's run) starts and ends. */
  fun backgroundStart() { running.incrementAndGet() }
  fun backgroundEnd() { running.decrementAndGet() }

  /** Waits until no pooled task or service coroutine runs and the event queue has run what was posted. */
  fun waitForBackgroundWork(timeoutMillis: Long = 60_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    do {
      while (busy() && System.currentTimeMillis() < end) Thread.sleep(20)
      SwingUtilities.invokeAndWait { }
    } while (busy() && System.currentTimeMillis() < end)
  }
}

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication(): Application = application
}

object PathManager {
  /**
   * Without the property, this stub creates a temporary directory and keeps it for the run, while
   * the IDE uses a fixed per-user folder.
   */
  @JvmStatic fun getSystemPath(): String =
    System.getProperty("idea.system.path") ?: Files.createTempDirectory("ide-system").toString().also { System.setProperty("idea.system.path", it) }
}
