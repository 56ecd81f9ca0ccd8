// Stand-in for the host IDE's API of package com.intellij.openapi.observable.properties, written from this project's calls.
package com.intellij.openapi.observable.properties

interface ObservableMutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

class GraphProperty<T> internal constructor(private var value: T) : ObservableMutableProperty<T> {
  override fun get(): T = value
  override fun set(value: T) { this.value = value }
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)
}
