/*
 * Keeps the project's set of table and file descriptors and persists them to the workspace file as
 * object-path strings and file URLs. Every add or remove emits on stateChanged, and so does any
 * file pointer validity change. Database change events prune tables whose data source no longer
 * exists. Files are held through VirtualFilePointers created with this service as parent.
 * loadState rebuilds both sets from saved data without emitting.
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
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.jetbrains.annotations.ApiStatus

@State(name = "DataSpellWorkspaceContextService", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
@ApiStatus.Internal
internal class DataSpellWorkspaceContextServiceImpl(
  override val project: Project,
  cs: CoroutineScope
) : PersistentStateComponent<SettingsState>, DataSpellWorkspaceContextService, Disposable {

  init {
    // The subscription is bound to the coroutine scope and ends when that scope is cancelled.
    project.messageBus.connect(cs).subscribe(DbPsiFacade.TOPIC, object : DbPsiFacade.Listener {
      override fun onChanged(source: DbDataSource?) {
        dataSourcesChanged(project)
      }
    })
  }

  /**
   * Set semantics drop a descriptor that is equal to one already held. The tables and files
   * getters return these live sets, not copies.
   */
  private val _tables = CopyOnWriteArraySet<TableDescriptor>()
  private val _files = CopyOnWriteArraySet<FileDescriptor>()
  /**
   * With replay 1 and DROP_OLDEST, tryEmit never fails. The initial emission gives each new
   * collector one signal at once.
   */
  private val _stateChanged = MutableSharedFlow<Unit>(
    replay = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  ).apply { tryEmit(Unit) }
  override val stateChanged: Flow<Unit> = _stateChanged
  /**
   * A file being deleted or coming back changes pointer validity but not the sets, so this only
   * signals collectors.
   */
  private val filePointerListener = object : VirtualFilePointerListener {
    override fun validityChanged(pointers: Array<VirtualFilePointer>) {
      _stateChanged.tryEmit(Unit)
    }
  }

  override val tables: Collection<TableDescriptor>
    get() = _tables

  override val files: Collection<FileDescriptor>
    get() = _files

  // Drops tables whose data source no longer exists in any manager
  private fun dataSourcesChanged(project: Project) {
    // Ids are gathered from every manager. With no managers the set is empty and all tables are
    // dropped.
    val validUniqueIds =
      DataSourceManager.getManagers(project).flatMapTo(hashSetOf()) { dsm -> dsm.dataSources.map { it.uniqueId } }
    // Example: with tables on sources A and B and only A still present, every B table is removed.
    _tables.removeIf { it.dataSourceUniqueId !in validUniqueIds }
    _stateChanged.tryEmit(Unit)
  }

  override fun addFile(file: VirtualFile) {
    // The pointer is created with this service as its parent disposable.
    val filePointer = VirtualFilePointerManager.getInstance().create(file, this, filePointerListener)
    addDescriptorImpl(FileDescriptor(filePointer))
    _stateChanged.tryEmit(Unit)
  }

  override fun addFiles(files: List<VirtualFile>) {
    for (file in files) {
      val filePointer = VirtualFilePointerManager.getInstance().create(file, this, filePointerListener)
      addDescriptorImpl(FileDescriptor(filePointer))
    }
    // Emits once for the whole batch, not once per file.
    _stateChanged.tryEmit(Unit)
  }

  override fun addTables(newTableDescriptors: List<TableDescriptor>) {
    _tables.addAll(newTableDescriptors)
    _stateChanged.tryEmit(Unit)
  }

  override fun replaceTablesInDataSource(dataSourceUniqueId: String, newTables: List<TableDescriptor>) {
    // Every table of that source is removed first. newTables are then added as given, without
    // checking their own source ids.
    _tables.removeIf { it.dataSourceUniqueId == dataSourceUniqueId }
    _tables.addAll(newTables)
    _stateChanged.tryEmit(Unit)
  }

  private fun addDescriptorImpl(descriptor: Descriptor) {
    when (descriptor) {
      is TableDescriptor -> _tables.add(descriptor)
      is FileDescriptor -> _files.add(descriptor)
    }
  }

  override fun remove(descriptor: Descriptor) {
    when (descriptor) {
      is TableDescriptor -> _tables.remove(descriptor)
      is FileDescriptor -> _files.remove(descriptor)
    }
    _stateChanged.tryEmit(Unit)
  }

  override fun dispose() {
  }

  override fun getState(): SettingsState {
    return SettingsState(
      tables = tables.map {
        TableState(
          objectPath = it.objectPath.serialize(),
          dataSourceUniqueId = it.dataSourceUniqueId
        )
      },
      fileUrls = files.map {
        it.filePointer.url
      }
    )
  }

  override fun loadState(state: SettingsState) {
    _tables.clear()
    _tables.addAll(
      state.tables.mapNotNull {
        // A path that fails to deserialize makes its entry drop out of the loaded set.
        val objectPath = ObjectPath.deserialize(it.objectPath) ?: return@mapNotNull null
        TableDescriptor(
          objectPath = objectPath,
          dataSourceUniqueId = it.dataSourceUniqueId
        )
      }
    )
    _files.clear()
    _files.addAll(
      state.fileUrls.map {
        // Pointers are built from URLs, so entries load even if the file is currently missing.
        FileDescriptor(VirtualFilePointerManager.getInstance().create(it, this, filePointerListener))
      }
    )
  }
}
