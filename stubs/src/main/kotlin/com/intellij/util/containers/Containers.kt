// Stand-in for the host IDE's API of package com.intellij.util.containers, written from this project's calls.
package com.intellij.util.containers

/** The map without the entry of the key. */
fun <K, V> Map<K, V>.without(key: K): Map<K, V> = if (key in this) LinkedHashMap(this).apply { remove(key) } else this
