// Stand-in for the host IDE's API of package com.intellij.openapi.roots, written from this project's calls.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  private val module = Module(project, project.name)

  /**
   * Only the path decides here; the IDE's index also leaves excluded and ignored files out.
   */
  fun isInContent(file: VirtualFile): Boolean = file.toNioPath().toAbsolutePath().startsWith(project.basePath) &&
    !file.toNioPath().toAbsolutePath().startsWith(project.basePath.resolve(".idea"))

  fun getModuleForFile(file: VirtualFile): Module? = module.takeIf { isInContent(file) }

  companion object {
    private val indexes = java.util.WeakHashMap<Project, ProjectFileIndex>()
    @JvmStatic @Synchronized fun getInstance(project: Project): ProjectFileIndex = indexes.getOrPut(project) { ProjectFileIndex(project) }
  }
}
