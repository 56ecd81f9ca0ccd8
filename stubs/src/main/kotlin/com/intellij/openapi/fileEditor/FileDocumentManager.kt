// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The documents of files: an open editor's document, else the file's text loaded once. */
class FileDocumentManager private constructor() {
  val documents = mutableMapOf<VirtualFile, Document>()
  /** How an editor writes its document back to its file (a notebook editor: the cells into the .ipynb). */
  val savers = mutableMapOf<Document, () -> Unit>()

  @Synchronized
  fun getDocument(file: VirtualFile, @Suppress("UNUSED_PARAMETER") project: Project? = null): Document? =
    documents.getOrPut(file) { DocumentImpl(runCatching { file.contentsToString() }.getOrNull() ?: return null) }

  @Synchronized
  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key
  @Synchronized fun getCachedDocument(file: VirtualFile): Document? = documents[file]
  /**
   * Without a saver nothing is written here; the IDE writes the file.
   */
  fun saveDocument(document: Document) = savers[document]?.invoke()
  fun saveAllDocuments() = savers.values.toList().forEach { it() }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}
