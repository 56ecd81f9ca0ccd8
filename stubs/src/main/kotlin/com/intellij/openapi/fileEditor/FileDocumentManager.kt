// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
<<<<<<< HEAD
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The documents of the files that editors hold open; saving writes them to disk. */
class FileDocumentManager {
  val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]
  fun saveDocument(document: Document) = document.save()
  fun saveAllDocuments() = documents.values.forEach { it.save() }
=======
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The documents of files: an open editor's document, else the file's text loaded once. */
class FileDocumentManager private constructor() {
  val documents = mutableMapOf<VirtualFile, Document>()

  @Synchronized
  fun getDocument(file: VirtualFile, @Suppress("UNUSED_PARAMETER") project: Project? = null): Document? =
    documents.getOrPut(file) { DocumentImpl(runCatching { file.contentsToString() }.getOrNull() ?: return null) }
>>>>>>> main

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}
