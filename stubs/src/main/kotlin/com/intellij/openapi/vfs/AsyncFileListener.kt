// Stand-in for the host IDE's API of package com.intellij.openapi.vfs (async file listeners), written from this project's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun afterVfsChange() {}
  }
}
