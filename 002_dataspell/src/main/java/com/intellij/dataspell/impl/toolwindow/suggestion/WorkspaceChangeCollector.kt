/*
 * When a module is added, it rescans for data files and notifies about the new ones; when a module
 * is removed, it prunes suggestions that fall outside project scope.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

import com.intellij.openapi.application.smartReadAction
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceChangeCollector(private val service: FilesSuggesterService) : FlowCollector<VersionedStorageChange> {
  override suspend fun emit(update: VersionedStorageChange) {
    val changes = update.getChanges(ModuleEntity::class.java)
    val hasAdded = changes.any { it is EntityChange.Added }
    val hasRemoved = changes.any { it is EntityChange.Removed }

    // The two checks are independent, so an update that both adds and removes runs the rescan and
    // then the prune, each after indexing.
    if (hasAdded) {
      smartReadAction(service.project) {
        val files = service.getDataFiles()
        val addedFiles = service.addPointers(files)
        service.showNotificationIfNeeded(addedFiles)
      }
    }

    if (hasRemoved) {
      smartReadAction(service.project) {
        service.removeFilesOutsideProjectScope()
      }
    }
  }
}
