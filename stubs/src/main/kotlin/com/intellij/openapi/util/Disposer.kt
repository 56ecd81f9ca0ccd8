// Stand-in for the host IDE's API of package com.intellij.openapi.util (Disposer), written from this project's calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

/** A tree of disposables: disposing a parent disposes its children first. */
object Disposer {
  private val children = java.util.WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  @JvmStatic fun newDisposable(parent: Disposable): Disposable = newDisposable().also { register(parent, it) }

  /**
   * A disposed parent is accepted here; the IDE throws instead.
   */
  @JvmStatic @Synchronized fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @JvmStatic fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
