// Stand-in for the host IDE's API of package com.intellij.openapi.diagnostic, written from this project's calls.
package com.intellij.openapi.diagnostic

/** Logs warnings and errors to stderr. */
class Logger private constructor(private val category: String) {
  fun warn(t: Throwable) = System.err.println("WARN [$category] $t")
  fun error(message: String) = System.err.println("ERROR [$category] $message")

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    @JvmStatic fun getInstance(category: String) = Logger(category)
  }
}

/** The logger of the calling file. */
fun fileLogger(): Logger = Logger.getInstance(Throwable().stackTrace.getOrNull(1)?.className ?: "file")
