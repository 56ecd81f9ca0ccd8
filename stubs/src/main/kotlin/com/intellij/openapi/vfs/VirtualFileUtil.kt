// Stand-in for the host IDE's API of package com.intellij.openapi.vfs, written from this project's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object VirtualFileUtil {
  @JvmStatic fun findPsiFile(file: VirtualFile, project: Project): PsiFile = PsiFile(project, file)
}
