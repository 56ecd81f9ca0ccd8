// Stand-in for the host IDE's API of package com.intellij.openapi.diagnostic, written from this project's calls.
// Errors and warnings are printed; debug and trace lines only with -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

/** An exception that carries control flow (cancellation) and is not logged. */
interface ControlFlowException

class Logger private constructor(private val category: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"
  val isTraceEnabled: Boolean get() = isDebugEnabled

  fun trace(message: String) { if (isTraceEnabled) println("trace: $message") }
  fun debug(message: String) { if (isDebugEnabled) println("debug: $message") }
  /**
   * Info lines print only with debug on, while the IDE logs info by default.
   */
  fun info(message: String) { if (isDebugEnabled) println("info: $message") }
  fun warn(message: String, t: Throwable? = null) = println("warning: $message" + (t?.let { ": $it" } ?: ""))
  fun warn(t: Throwable) = warn(t.toString())
  /**
   * Errors only print here, while the IDE also reports them as IDE errors.
   */
  fun error(message: String, t: Throwable? = null) = println("error: $message" + (t?.let { ": $it" } ?: ""))
  fun error(message: String, t: Throwable?, vararg details: String) = error(message + details.joinToString("") { "\n  $it" }, t)

  companion object {
    /** Cancellation must go on up, not be logged. */
    @JvmStatic fun shouldRethrow(e: Throwable): Boolean = e is ControlFlowException || e is kotlin.coroutines.cancellation.CancellationException
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
  }
}

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

object AttachmentFactory {
  @JvmStatic fun createContext(text: String): String = text
}
