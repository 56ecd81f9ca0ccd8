// Stand-in for the host IDE's API of package com.intellij.concurrency, written from this project's calls.
package com.intellij.concurrency

import java.util.concurrent.ConcurrentHashMap

object ConcurrentCollectionFactory {
  @JvmStatic fun <T> createConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}
