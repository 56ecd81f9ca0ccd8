// Stand-in for the host IDE's API of package com.intellij.openapi.vfs (VirtualFileManager), written from this project's calls.
package com.intellij.openapi.vfs

import java.nio.file.Path

/** Finds local files by path or file:// URL. */
class VirtualFileManager {
  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path.toString())
  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)
  /**
   * Non-file URLs give null, unlike the IDE.
   */
  fun findFileByUrl(url: String): VirtualFile? = runCatching { LocalFileSystem.getInstance().findFileByPath(Path.of(java.net.URI(url)).toString()) }.getOrNull()

  companion object {
    private val instance = VirtualFileManager()
    @JvmStatic fun getInstance() = instance
  }
}
