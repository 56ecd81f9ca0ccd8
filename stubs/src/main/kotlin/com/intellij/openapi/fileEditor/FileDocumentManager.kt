// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The documents of files: an open editor's document, else the file's text loaded once. */
class FileDocumentManager private constructor() {
  val documents = mutableMapOf<VirtualFile, Document>()

  @Synchronized
  fun getDocument(file: VirtualFile, @Suppress("UNUSED_PARAMETER") project: Project? = null): Document? =
    documents.getOrPut(file) { DocumentImpl(runCatching { file.contentsToString() }.getOrNull() ?: return null) }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}
