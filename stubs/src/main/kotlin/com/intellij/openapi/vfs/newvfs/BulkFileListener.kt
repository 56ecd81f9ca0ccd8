// Stand-in for the host IDE's API of package com.intellij.openapi.vfs.newvfs, written from this project's calls.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/** Gets the file events of the stand-in VFS (the launcher's `vfs` command) after they happened. */
interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}
}
