// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The documents of the files that editors hold open; saving writes them to disk. */
class FileDocumentManager {
  val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]
  fun saveDocument(document: Document) = document.save()
  fun saveAllDocuments() = documents.values.forEach { it.save() }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}
