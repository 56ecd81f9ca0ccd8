// Stand-in for the host IDE's API of package com.intellij.openapi.project (open projects), written from this project's calls.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

/** The projects the stand-in has open: the launcher's one. */
class ProjectManager {
  val openProjects: Array<Project> get() = opened.toTypedArray()
  val opened = java.util.concurrent.CopyOnWriteArrayList<Project>()

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance() = instance
  }
}

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}
