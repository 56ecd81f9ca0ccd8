// Stand-in for the host IDE's API of package com.intellij.platform.workspace.storage, written from this project's calls.
package com.intellij.platform.workspace.storage

sealed class EntityChange<T> {
  class Added<T>(val newEntity: T) : EntityChange<T>()
  class Removed<T>(val oldEntity: T) : EntityChange<T>()
}
