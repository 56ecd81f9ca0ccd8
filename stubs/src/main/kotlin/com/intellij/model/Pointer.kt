// Stand-in for the host IDE's API of package com.intellij.model, written from this project's calls.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    @JvmStatic fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
  }
}
