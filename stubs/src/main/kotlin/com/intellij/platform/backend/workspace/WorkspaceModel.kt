// Stand-in for the host IDE's API of package com.intellij.platform.backend.workspace, written from this project's calls.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The project's workspace model; the stand-in's one module never changes, so the log stays empty. */
class WorkspaceModel {
  val eventLog: SharedFlow<VersionedStorageChange> = MutableSharedFlow()
}

private val models = java.util.WeakHashMap<Project, WorkspaceModel>()

val Project.workspaceModel: WorkspaceModel get() = synchronized(models) { models.getOrPut(this) { WorkspaceModel() } }
