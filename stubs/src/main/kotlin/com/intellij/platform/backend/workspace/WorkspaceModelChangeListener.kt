// Stand-in for the host IDE's API of package com.intellij.platform.backend.workspace, written from this project's calls.
package com.intellij.platform.backend.workspace

import com.intellij.platform.workspace.storage.VersionedStorageChange

interface WorkspaceModelChangeListener {
  fun changed(event: VersionedStorageChange) {}
}
