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

/** A file or a folder. */
interface PsiFileSystemItem {
  val virtualFile: VirtualFile?
}

/** A folder of the project: finds the files in it. */
class PsiDirectory(val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.takeIf { !it.isDirectory }?.let { PsiFile(project, it) }
}

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = PsiFile(project, file)
  fun findDirectory(file: VirtualFile): PsiDirectory? = file.takeIf { it.isDirectory }?.let { PsiDirectory(project, it) }

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}
