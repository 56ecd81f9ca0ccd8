// Stand-in for the host IDE's API of package com.intellij.openapi.vfs, written from this project's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.UserDataHolderEx
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** A file on the local disk. One instance per path. */
class VirtualFile internal constructor(private val nioPath: Path) : UserDataHolderEx() {
  val path: String get() = nioPath.toString()
  val name: String get() = nioPath.fileName.toString()
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val url: String get() = nioPath.toUri().toString()
  fun toNioPath(): Path = nioPath
  fun contentsToString(): String = Files.readString(nioPath)
  override fun toString() = path
}

class LocalFileSystem private constructor() {
  private val files = mutableMapOf<Path, VirtualFile>()

  @Synchronized
  fun findFileByPath(path: String): VirtualFile? {
    val p = Paths.get(path).toAbsolutePath().normalize()
    if (!Files.exists(p)) return null
    return files.getOrPut(p) { VirtualFile(p) }
  }

  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance() = instance
  }
}

/** The document an editor holds for this file, if one is open. */
fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getCachedDocument(this)

object VfsUtil {
  /** The stand-in reads the disk on every call, so there is nothing to refresh. */
  @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {}
}
