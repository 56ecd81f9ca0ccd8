// Stand-in for the host IDE's API of package com.intellij.psi, written from this project's calls.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiManager private constructor(val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}

/** A file's document is the open editor's document of its file (FileDocumentManager). */
class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

  companion object {
    private val instance = PsiDocumentManager()
    @JvmStatic fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project): PsiDocumentManager = instance
  }
}
