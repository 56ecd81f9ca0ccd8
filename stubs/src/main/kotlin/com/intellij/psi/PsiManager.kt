// Stand-in for the host IDE's API of package com.intellij.psi (PsiManager), written from this project's calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isValid) PsiFile(project, file) else null

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}
