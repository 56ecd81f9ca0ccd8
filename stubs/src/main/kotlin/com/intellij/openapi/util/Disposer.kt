// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

/** Disposes children with their parent, each once. */
object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = ConcurrentHashMap.newKeySet<Disposable>()

  @JvmStatic fun register(parent: Disposable, child: Disposable) { children.getOrPut(parent) { mutableListOf() }.add(child) }

  @JvmStatic fun dispose(disposable: Disposable) {
    if (!disposed.add(disposable)) return
    children.remove(disposable)?.forEach { dispose(it) }
    disposable.dispose()
  }
}
