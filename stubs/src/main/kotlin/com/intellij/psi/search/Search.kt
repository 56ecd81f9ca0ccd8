// Stand-in for the host IDE's API of package com.intellij.psi.search, written from this project's calls.
// The file name index is a walk of the project folder (without .idea).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

open class SearchScope

class GlobalSearchScope(val project: Project) : SearchScope() {
  fun contains(file: VirtualFile): Boolean = ProjectFileIndex.getInstance(project).isInContent(file)

  companion object {
    @JvmStatic fun projectScope(project: Project) = GlobalSearchScope(project)
  }
}

object FilenameIndex {
  /**
   * This stub walks the disk on every call, where the host answers from its index.
   */
  private fun files(scope: GlobalSearchScope): List<VirtualFile> = Files.walk(scope.project.basePath).use { s ->
    s.filter { Files.isRegularFile(it) }.toList().mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.toString()) }.filter { scope.contains(it) }
  }

  @JvmStatic fun getVirtualFilesByName(project: Project, name: String, scope: GlobalSearchScope): Collection<VirtualFile> = files(scope).filter { it.name == name }

  @JvmStatic fun getAllFilesByExt(project: Project, ext: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    files(scope).filter { it.extension.equals(ext, ignoreCase = true) }
}
