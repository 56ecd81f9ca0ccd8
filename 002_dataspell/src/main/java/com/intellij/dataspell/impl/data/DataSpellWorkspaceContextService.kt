/*
 * Removes a table or file descriptor from the workspace context service as a named IDE command
 * that undo can reverse. The command body first registers a RemoveDescriptorUndoableAction with
 * the project's UndoManager and then calls remove on the service. An optional source document is
 * attached to that action as the affected document. The command name comes from the descriptor: a
 * file's name, a table element's name, or a generic message when the table cannot be resolved.
 */
package com.intellij.dataspell.impl.data

import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

fun DataSpellWorkspaceContextService.removeWithUndoSupport(descriptor: Descriptor, sourceDoc: Document? = null) {
  val manager = CommandProcessor.getInstance()
  val commandName = generateCommandName(project, descriptor)
  // Stays null when no source document is given; otherwise it wraps that document's reference in a
  // one-element array.
  val docRefs: Array<DocumentReference>? = sourceDoc?.let {
    val singleRef = DocumentReferenceManager.getInstance().create(it)
    arrayOf(singleRef)
  }
  // Only builds the Runnable; it runs later inside executeCommand, so the undo registration and
  // the removal both happen within that command.
  val cmd = undoableActionFor(this@removeWithUndoSupport, descriptor, docRefs)
  manager.executeCommand(project, cmd, commandName, this@removeWithUndoSupport)
}

private fun undoableActionFor(
  service: DataSpellWorkspaceContextService,
  descriptor: Descriptor,
  docRefs: Array<DocumentReference>?
): Runnable {
  return Runnable {
    val action = RemoveDescriptorUndoableAction(service, descriptor, docRefs)
    val undoManager = UndoManager.getInstance(service.project)
    // The action is registered and the removal done in the same command body, so undoing the
    // command re-adds the descriptor.
    undoManager.undoableActionPerformed(action)
    service.remove(descriptor)
  }
}

private fun generateCommandName(project: Project, descriptor: Descriptor): String =
  when (descriptor) {
    is FileDescriptor -> DataSpellImplBundle.message("detach.file.from.data.toolwindow", descriptor.filePointer.fileName)
    is TableDescriptor -> {
      // Falls back to the generic name when the data source id is unknown or the object path no
      // longer resolves to an element.
      val ds = DbPsiFacade.getInstance(project).findDataSource(descriptor.dataSourceUniqueId)
      val element = ds?.findElement(descriptor.objectPath)
      if (element != null) {
        DataSpellImplBundle.message("detach.named.table.from.data.toolwindow", element.name)
      }
      else {
        DataSpellImplBundle.message("detach.table.from.data.toolwindow")
      }
    }
  }
