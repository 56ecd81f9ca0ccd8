// Stand-in for the host IDE's API of package com.intellij.openapi.project (ProjectUtil), written from this project's calls.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}
