// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

class SmartList<T> : ArrayList<T>()

object SystemProperties {
  @JvmStatic fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}

inline fun <reified T> Any?.asSafely(): T? = this as? T
