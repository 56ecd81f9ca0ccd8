// Stand-in for the host IDE's API of package com.intellij.util.containers, written from this project's calls.
package com.intellij.util.containers

class JBIterable<T>(private val items: List<T>) : Iterable<T> {
  override fun iterator(): Iterator<T> = items.iterator()
  fun size(): Int = items.size
  fun toList(): List<T> = items

  companion object {
    @JvmStatic fun <T> from(items: Iterable<T>): JBIterable<T> = JBIterable(items.toList())
  }
}
