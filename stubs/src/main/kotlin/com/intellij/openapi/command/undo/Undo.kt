// Stand-in for the host IDE's API of package com.intellij.openapi.command.undo, written from this project's calls.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

class DocumentReference(val document: Document)

class DocumentReferenceManager {
  fun create(document: Document): DocumentReference = DocumentReference(document)

  companion object {
    private val instance = DocumentReferenceManager()
    @JvmStatic fun getInstance() = instance
  }
}

abstract class BasicUndoableAction : UndoableAction {
  override fun getAffectedDocuments(): Array<DocumentReference>? = null
  override fun isGlobal(): Boolean = false
}
