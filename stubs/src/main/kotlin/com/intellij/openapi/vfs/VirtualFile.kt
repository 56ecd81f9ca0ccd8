// Stand-in for the host IDE's API of package com.intellij.openapi.vfs, written from this project's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

class LocalFileSystem private constructor() {
  private val files = mutableMapOf<Path, VirtualFile>()

  @Synchronized
  fun findFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())

  @Synchronized
  fun findFileByPath(path: String): VirtualFile? {
    val p = Paths.get(path).toAbsolutePath().normalize()
    if (!Files.exists(p)) return null
    return files.getOrPut(p) { VirtualFile(p) }
  }

  /** The file at a path, whether it exists or not (for the events of a file that was moved or deleted). */
  @Synchronized
  fun fileAt(path: Path): VirtualFile = files.getOrPut(path.toAbsolutePath().normalize()) { VirtualFile(path.toAbsolutePath().normalize()) }

  fun getNioPath(file: VirtualFile): Path = file.toNioPath()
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

/** Any file that is not a notebook. */
object PlainFileType : FileType {
  override fun getName() = "PLAIN_TEXT"
  override fun getDisplayName() = "Text"
  override fun getDescription() = "Text"
  override fun getDefaultExtension() = "txt"
  override fun getIcon(): javax.swing.Icon? = null
  override fun isBinary() = false
  override fun isReadOnly() = false
}

/** The file a save dialog chose; it need not exist yet. */
class VirtualFileWrapper(val file: File) {
  fun getVirtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(file.path)
}
