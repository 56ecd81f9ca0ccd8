// Stand-in for the host IDE's API of package com.intellij.openapi.observable.properties, written from this project's calls.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

/** A value that tells its listeners when it is set to another value. */
open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  @Volatile private var value = initial
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value

  override fun set(value: T) {
    if (this.value == value) return
    this.value = value
    listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (T) -> Unit) { listeners.add(listener) }
}

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)
