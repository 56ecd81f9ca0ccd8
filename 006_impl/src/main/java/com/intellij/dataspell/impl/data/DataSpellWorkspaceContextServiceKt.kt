/*
 * Removes a descriptor inside a named command and registers a matching undoable action, so the
 * detach shows as one undo step with a readable title.
 */
@file:JvmName("DataSpellWorkspaceContextServiceKt")

package com.intellij.dataspell.impl.data

import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoManager

fun DataSpellWorkspaceContextService.removeWithUndoSupport(descriptor: Descriptor) {
    // For a table, the title uses the element's name only when both the data source and the
    // element still resolve; otherwise it falls back to a generic text.
    val name = when (descriptor) {
        is FileDescriptor -> DataSpellImplBundle.message("detach.file.from.data.toolwindow", descriptor.filePointer.fileName)
        is TableDescriptor -> {
            val dataSource = DbPsiFacade.getInstance(project).findDataSource(descriptor.dataSourceUniqueId)
            val dbElement = dataSource?.findElement(descriptor.objectPath)
            if (dbElement != null) {
                DataSpellImplBundle.message("detach.named.table.from.data.toolwindow", dbElement.name)
            } else {
                DataSpellImplBundle.message("detach.table.from.data.toolwindow")
            }
        }
    }
    CommandProcessor.getInstance().executeCommand(project, {
        // The undo action is registered before remove runs, inside the same command.
        val undoableAction = RemoveDescriptorUndoableAction(this, descriptor)
        UndoManager.getInstance(project).undoableActionPerformed(undoableAction)

        remove(descriptor)
    }, name, this)
}
