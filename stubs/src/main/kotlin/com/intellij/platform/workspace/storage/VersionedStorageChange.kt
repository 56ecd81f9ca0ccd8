// Stand-in for the host IDE's API of package com.intellij.platform.workspace.storage, written from this project's calls.
package com.intellij.platform.workspace.storage

/** A change of the workspace model: the entities added and removed, by class. */
class VersionedStorageChange(private val changes: Map<Class<*>, List<EntityChange<*>>> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getChanges(entityClass: Class<T>): List<EntityChange<T>> = changes[entityClass].orEmpty() as List<EntityChange<T>>
}
