// Stand-in for the host IDE's API of package com.intellij.openapi.vfs.newvfs.events, written from this project's calls.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(open val file: VirtualFile?) {
  abstract val path: String
  override fun toString() = "${javaClass.simpleName}($path)"
}

class VFileCreateEvent(val parent: VirtualFile, val childName: String, val isDirectory: Boolean, override val file: VirtualFile?) : VFileEvent(file) {
  override val path: String get() = parent.toNioPath().resolve(childName).toString()
}

class VFileContentChangeEvent(override val file: VirtualFile) : VFileEvent(file) {
  override val path: String get() = file.path
}

class VFileDeleteEvent(override val file: VirtualFile) : VFileEvent(file) {
  override val path: String get() = file.path
}

class VFileCopyEvent(override val file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(file) {
  override val path: String get() = file.path
  fun findCreatedFile(): VirtualFile? = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(newParent.toNioPath().resolve(newChildName).toString())
}

/**
 * The moved file here keeps its old path for good, while in IntelliJ the same instance reports the
 * new path once the move is applied.
 */
class VFileMoveEvent(override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent(file) {
  val oldPath: String get() = oldParent.toNioPath().resolve(file.name).toString()
  val newPath: String get() = newParent.toNioPath().resolve(file.name).toString()
  override val path: String get() = oldPath
}

class VFilePropertyChangeEvent(override val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) : VFileEvent(file) {
  val oldPath: String get() = if (propertyName == VirtualFile.PROP_NAME) file.toNioPath().resolveSibling(oldValue.toString()).toString() else file.path
  val newPath: String get() = if (propertyName == VirtualFile.PROP_NAME) file.toNioPath().resolveSibling(newValue.toString()).toString() else file.path
  override val path: String get() = file.path
}
