/*
 * Undo entry for removing a descriptor from the workspace context service: undo adds it back and
 * redo removes it again.
 */
package com.intellij.dataspell.impl.data

import com.intellij.openapi.command.undo.BasicUndoableAction

internal class RemoveDescriptorUndoableAction(
  private val service: DataSpellWorkspaceContextService,
  private val descriptor: Descriptor
) : BasicUndoableAction() {

  override fun undo() {
    // A file descriptor whose pointer no longer resolves to a file is not re-added on undo.
    when (descriptor) {
      is FileDescriptor -> descriptor.filePointer.file?.let { service.addFile(it) }
      is TableDescriptor -> service.addTables(listOf(descriptor))
    }
  }

  override fun redo() {
    service.remove(descriptor)
  }

  override fun isGlobal(): Boolean = true
}
