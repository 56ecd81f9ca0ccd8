// Stand-in for the host IDE's API of package com.intellij.util.containers, written from this project's calls.
package com.intellij.util.containers

import java.util.Collections
import java.util.WeakHashMap

class SmartHashSet<T> : HashSet<T>()

object ContainerUtil {
  @JvmStatic fun <T> createWeakSet(): MutableSet<T> = Collections.newSetFromMap(WeakHashMap())
  @JvmStatic fun <T> emptyList(): List<T> = Collections.emptyList()
}

/** The map without the entry of the key. */
fun <K, V> Map<K, V>.without(key: K): Map<K, V> = if (key in this) LinkedHashMap(this).apply { remove(key) } else this
