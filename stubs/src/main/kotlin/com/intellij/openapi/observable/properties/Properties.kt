// Stand-in for the host IDE's API of package com.intellij.openapi.observable.properties, written from this project's calls.
package com.intellij.openapi.observable.properties

class GraphProperty<T> internal constructor(value: T) : AtomicProperty<T>(value)

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = GraphProperty(initial)
}
