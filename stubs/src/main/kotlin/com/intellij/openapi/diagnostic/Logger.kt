// Stand-in for the host IDE's API of package com.intellij.openapi.diagnostic, written from this project's calls.
package com.intellij.openapi.diagnostic

import kotlin.coroutines.cancellation.CancellationException

/** Prints warnings and errors. */
class Logger(val category: String) {
  fun info(message: String) {}
  fun warn(message: String?, e: Throwable? = null) = println("warning: [$category] ${message ?: ""}${e?.let { ": $it" } ?: ""}")
  fun warn(e: Throwable) = warn(null, e)
  fun error(message: String?, e: Throwable? = null, vararg details: Any?) =
    println("error: [$category] ${message ?: ""}${e?.let { ": $it" } ?: ""}${details.joinToString("") { "\n  $it" }}")

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    @JvmStatic fun getInstance(category: String) = Logger(category)
    /** Cancellation must go on up, not be logged. */
    @JvmStatic fun shouldRethrow(e: Throwable): Boolean = e is CancellationException
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(Throwable().stackTrace[0].className)

object AttachmentFactory {
  @JvmStatic fun createContext(text: String): String = text
}
