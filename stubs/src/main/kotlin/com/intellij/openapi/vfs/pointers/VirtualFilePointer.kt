// Stand-in for the host IDE's API of package com.intellij.openapi.vfs.pointers, written from this project's calls.
package com.intellij.openapi.vfs.pointers

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/** Points at a file by URL; the file may be missing (then the pointer is invalid) and come back later. */
class VirtualFilePointer(val url: String) {
  val file: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)
  val isValid: Boolean get() = file != null
  val fileName: String get() = url.trimEnd('/').substringAfterLast('/').let { java.net.URI("file:///" + it).path.removePrefix("/") }

  override fun equals(other: Any?) = other is VirtualFilePointer && other.url == url
  override fun hashCode() = url.hashCode()
  override fun toString() = url
}

interface VirtualFilePointerListener {
  fun validityChanged(pointers: Array<VirtualFilePointer>) {}
}

class VirtualFilePointerManager {
  fun create(file: VirtualFile, parent: Disposable, listener: VirtualFilePointerListener?): VirtualFilePointer = create(file.url, parent, listener)

  /**
   * Parent and listener are ignored here; the IDE calls the listener when validity changes.
   */
  fun create(url: String, parent: Disposable, listener: VirtualFilePointerListener?): VirtualFilePointer = VirtualFilePointer(url)

  companion object {
    private val instance = VirtualFilePointerManager()
    @JvmStatic fun getInstance() = instance
  }
}
