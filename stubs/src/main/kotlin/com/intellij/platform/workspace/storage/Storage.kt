// Stand-in for the host IDE's API of package com.intellij.platform.workspace.storage, written from this project's calls.
package com.intellij.platform.workspace.storage

sealed class EntityChange<T> {
  class Added<T>(val newEntity: T) : EntityChange<T>()
  class Removed<T>(val oldEntity: T) : EntityChange<T>()
}

/** A change of the workspace model: the entities added and removed, by class. */
class VersionedStorageChange(private val changes: Map<Class<*>, List<EntityChange<*>>>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getChanges(entityClass: Class<T>): List<EntityChange<T>> = changes[entityClass].orEmpty() as List<EntityChange<T>>
}
