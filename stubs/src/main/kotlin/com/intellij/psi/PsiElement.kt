// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile
}

class PsiFile(override val project: Project, val virtualFile: VirtualFile?) : PsiElement {
  override val containingFile: PsiFile get() = this
}

/** An element of a file: the stand-in keeps only the file it is in. */
class PsiTextElement(override val containingFile: PsiFile) : PsiElement {
  override val project: Project get() = containingFile.project
}
