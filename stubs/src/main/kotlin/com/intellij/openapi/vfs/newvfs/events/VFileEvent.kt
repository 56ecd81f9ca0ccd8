// Stand-in for the host IDE's API of package com.intellij.openapi.vfs.newvfs.events, written from this project's calls.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val path: String) {
  open val file: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(path)
  override fun toString() = "${javaClass.simpleName}($path)"
}

class VFileCreateEvent(val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(parent.toNioPath().resolve(childName).toString())

class VFileCopyEvent(override val file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(newParent.toNioPath().resolve(newChildName).toString()) {
  fun findCreatedFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)
}

class VFilePropertyChangeEvent(override val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) : VFileEvent(file.path)
