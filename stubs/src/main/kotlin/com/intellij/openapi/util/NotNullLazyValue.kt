// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

/** A value computed on first use. */
class NotNullLazyValue<T : Any> private constructor(init: () -> T) {
  private val value = kotlin.lazy(init)
  fun getValue(): T = value.value

  companion object {
    @JvmStatic fun <T : Any> lazy(init: () -> T) = NotNullLazyValue(init)
  }
}
