/*
 * Defines the per-project store of attached tables and files, obtained as a project service
 * through getInstance. Callers change it through the add, replace and remove methods and observe
 * those changes through stateChanged.
 */
package com.intellij.dataspell.impl.data

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface DataSpellWorkspaceContextService {
    val project: Project

    /**
     * Notifies about changes to the state.
     */
    val stateChanged: Flow<Unit>

    fun addFile(file: VirtualFile)

    fun addFiles(files: List<VirtualFile>)

    fun addTables(newTableDescriptors: List<TableDescriptor>)

    fun replaceTablesInDataSource(dataSourceUniqueId: String, newTables: List<TableDescriptor>)

    val tables: Collection<TableDescriptor>
    val files: Collection<FileDescriptor>

    fun remove(descriptor: Descriptor)

    /**
     * True only when both the table and file collections are empty.
     */
    fun isEmpty(): Boolean = tables.isEmpty() && files.isEmpty()

    companion object {
        fun getInstance(project: Project): DataSpellWorkspaceContextService = project.service()
    }
}
