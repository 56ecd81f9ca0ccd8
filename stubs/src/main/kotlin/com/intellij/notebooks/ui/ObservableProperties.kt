// Stand-in for the host IDE's API of package com.intellij.notebooks.ui, written from this project's calls.
package com.intellij.notebooks.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** A value that tells its listeners when it changes. */
class ObservableProperty<T>(initial: T) {
  @Volatile private var value = initial
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun get(): T = value

  fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    listeners.forEach { it(newValue) }
  }

  internal fun listen(parent: Disposable, listener: (T) -> Unit) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }
}

/** Calls [listener] after each change of the value, until [parentDisposable] is disposed. */
fun <T> ObservableProperty<T>.afterDistinctChange(parentDisposable: Disposable, listener: (T) -> Unit) = listen(parentDisposable, listener)
