/*
 * Undo record for one descriptor removal: undo re-adds the descriptor through the service, and
 * redo removes it again.
 */
package com.intellij.dataspell.impl.data

import com.intellij.openapi.command.undo.BasicUndoableAction
import com.intellij.openapi.command.undo.DocumentReference

internal class RemoveDescriptorUndoableAction(
  private val service: DataSpellWorkspaceContextService,
  private val descriptor: Descriptor,
  private val docRefs: Array<DocumentReference>?
) : BasicUndoableAction() {

  override fun undo() {
    // A file comes back only if its pointer still resolves; otherwise undo leaves it removed.
    when (descriptor) {
      is TableDescriptor -> service.addTables(listOf(descriptor))
      is FileDescriptor -> descriptor.filePointer.file?.let { service.addFile(it) }
    }
  }

  override fun redo() {
    service.remove(descriptor)
  }

  /**
   * Global, so undo is not tied to any single document's history.
   */
  override fun isGlobal(): Boolean = true
  override fun getAffectedDocuments(): Array<DocumentReference>? = docRefs
}
