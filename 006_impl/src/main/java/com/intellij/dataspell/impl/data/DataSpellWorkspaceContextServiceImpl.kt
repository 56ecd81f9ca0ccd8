/*
 * Keeps attached tables and files in synchronized insertion-ordered sets, persists them to the
 * workspace file, and signals mutations through a shared flow. Files are held as
 * VirtualFilePointers parented to this disposable, and their validity changes also emit a signal.
 * Database changes prune tables whose data source has disappeared. loadState rebuilds both sets
 * from scratch and emits nothing itself.
 */
package com.intellij.dataspell.impl.data

import com.intellij.database.psi.DataSourceManager
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager

import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import org.jetbrains.annotations.ApiStatus

@State(
    name = "DataSpellWorkspaceContextService",
    storages = [
        Storage(StoragePathMacros.WORKSPACE_FILE)
    ]
)
@ApiStatus.Internal
class DataSpellWorkspaceContextServiceImpl(
    override val project: Project,
    cs: CoroutineScope
) : PersistentStateComponent<SettingsState>, DataSpellWorkspaceContextService, Disposable {

    /**
     * LinkedHashSet keeps insertion order, which getState writes out as is, and stores equal
     * descriptors only once.
     */
    override val tables: MutableSet<TableDescriptor> = Collections.synchronizedSet(LinkedHashSet())
    override val files: MutableSet<FileDescriptor> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * With replay = 1 and DROP_OLDEST, tryEmit never fails or suspends. A new collector gets the
     * latest signal at once, and a burst of emits collapses into one pending value for a slow
     * collector.
     */
    private val _stateChanged = MutableSharedFlow<Unit>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val stateChanged: Flow<Unit> = _stateChanged

    private val filePointerListener = object : VirtualFilePointerListener {
        override fun validityChanged(pointers: Array<out VirtualFilePointer>) {
            _stateChanged.tryEmit(Unit)
        }
    }

    init {
        project.messageBus.connect(cs).subscribe(DbPsiFacade.TOPIC, object : DbPsiFacade.Listener {
            override fun onChanged(source: DbDataSource?) = dataSourcesChanged(project)
        })

        // force first state change
        _stateChanged.tryEmit(Unit)
    }

    /**
     * Gathers the unique ids of every data source from all managers, then drops tables whose id is
     * absent. For example, with sources {a, b}, a table from source c is removed. Files are
     * untouched, and a signal is emitted even if nothing was removed.
     */
    private fun dataSourcesChanged(project: Project) {
        val dataSourceIds = HashSet<String>()
        for (dataSourceManager in DataSourceManager.getManagers(project)) {
            for (dataSource in dataSourceManager.dataSources) {
                dataSourceIds.add(dataSource.uniqueId)
            }
        }
        tables.removeIf { !dataSourceIds.contains(it.dataSourceUniqueId) }

        _stateChanged.tryEmit(Unit)
    }

    override fun addFile(file: VirtualFile) {
        val pointerManager = VirtualFilePointerManager.getInstance()
        // Parenting the pointer to this service ties its lifetime to the service and routes
        // validity changes to filePointerListener.
        val pointer = pointerManager.create(file, this, filePointerListener)
        addDescriptorImpl(FileDescriptor(pointer))
        _stateChanged.tryEmit(Unit)
    }

    /**
     * Works like addFile for each file but emits a single signal after the whole batch.
     */
    override fun addFiles(files: List<VirtualFile>) {
        for (file in files) {
            val pointerManager = VirtualFilePointerManager.getInstance()
            val pointer = pointerManager.create(file, this, filePointerListener)
            addDescriptorImpl(FileDescriptor(pointer))
        }
        _stateChanged.tryEmit(Unit)
    }

    override fun addTables(newTableDescriptors: List<TableDescriptor>) {
        tables.addAll(newTableDescriptors)
        _stateChanged.tryEmit(Unit)
    }

    /**
     * Removal runs before insertion, so a table present both before and in newTables is reinserted
     * at the end and moves in the order.
     */
    override fun replaceTablesInDataSource(dataSourceUniqueId: String, newTables: List<TableDescriptor>) {
        tables.removeIf { it.dataSourceUniqueId == dataSourceUniqueId }
        tables.addAll(newTables)
        _stateChanged.tryEmit(Unit)
    }

    private fun addDescriptorImpl(descriptor: Descriptor) {
        when (descriptor) {
            is TableDescriptor -> tables.add(descriptor)
            is FileDescriptor -> files.add(descriptor)
        }
    }

    override fun remove(descriptor: Descriptor) {
        when (descriptor) {
            is TableDescriptor -> tables.remove(descriptor)
            is FileDescriptor -> files.remove(descriptor)
        }
        _stateChanged.tryEmit(Unit)
    }

    override fun getState(): SettingsState? {
        // Tables are saved as a serialized object path plus data source id, and files only as
        // their pointer URL.
        val tableStates = tables.map { TableState(it.objectPath.serialize(), it.dataSourceUniqueId) }
        val fileUrls = files.map { it.filePointer.url }

        return SettingsState(tableStates, fileUrls)
    }

    override fun loadState(state: SettingsState) {
        tables.run {
            clear()
            // Entries whose object path fails to deserialize are skipped, so one bad entry drops
            // that table instead of failing the whole load.
            addAll(state.tables.mapNotNull { tableState ->
                ObjectPath.deserialize(tableState.objectPath)?.let { path ->
                    TableDescriptor(path, tableState.dataSourceUniqueId)
                }
            })
        }

        files.run {
            clear()
            // Pointers are rebuilt from URLs, so a file missing at load time is still kept as an
            // entry.
            addAll(state.fileUrls.map { url ->
                FileDescriptor(VirtualFilePointerManager.getInstance().create(url, this@DataSpellWorkspaceContextServiceImpl, filePointerListener))
            })
        }
    }

    override fun dispose() {}
}
