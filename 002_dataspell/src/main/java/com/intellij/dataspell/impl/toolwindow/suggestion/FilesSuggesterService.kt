/*
 * Keeps a de-duplicated, project-level set of pointers to data files that can be suggested,
 * leaving out files already in the workspace context. Construction starts three coroutines: an
 * initial index scan, a watcher on context changes and a watcher on module changes. These
 * coroutines add or prune entries through the internal methods. Every access to the set
 * synchronizes on the set, and changes publish its size through countChanged.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.toolwindow.DataSpellDataFormats
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.text.NaturalComparator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class FilesSuggesterService(internal val project: Project,
                            private val cs: CoroutineScope) : Disposable {
  companion object {
    /**
     * Both the scan and the out-of-scope pruning use this scope, so they agree on which files
     * count.
     */
    internal fun searchScope(project: Project): GlobalSearchScope {
      return GlobalSearchScope.projectScope(project)
    }
  }

  /**
   * addPointers never adds a URL that is already present, so URLs here are unique; the set is also
   * the lock object.
   */
  private val pointers: MutableSet<VirtualFilePointer> = mutableSetOf()

  private val _countChanged = MutableStateFlow(0)
  /**
   * Holds the set size after changes; StateFlow skips equal values, so a republished unchanged
   * size emits nothing.
   */
  val countChanged: StateFlow<Int> = _countChanged.asStateFlow()

  // Must be initialized before the coroutines below may call addPointers
  private val filePointerListener = object : VirtualFilePointerListener {
    // Ignores its argument and sweeps the whole set, dropping every pointer that is no longer
    // valid.
    override fun validityChanged(pointers: Array<VirtualFilePointer>) {
      synchronized(this@FilesSuggesterService.pointers) {
        this@FilesSuggesterService.pointers.removeIf { !it.isValid }
        _countChanged.value = this@FilesSuggesterService.pointers.size
      }
    }
  }

  init {
    cs.launch {
      val contextService = project.service<DataSpellWorkspaceContextService>()
      contextService.stateChanged.collect(ContextFilesCollector(this@FilesSuggesterService))
    }

    cs.launch {
      // Index lookups need read access and finished indexing, so the first scan waits until both
      // are available.
      smartReadAction(project) {
        val files = getDataFiles()
        addPointers(files)
      }
    }

    cs.launch {
      project.workspaceModel.eventLog.collect(WorkspaceChangeCollector(this@FilesSuggesterService))
    }
  }

  /**
   * The caller must hold read access, which the index lookup requires.
   */
  internal fun getDataFiles(): List<VirtualFile> = DataSpellDataFormats.allFormats.flatMap {
    FilenameIndex.getAllFilesByExt(project, it, searchScope(project))
  }

  internal fun removeFilesAlreadyInContext() {
    val contextService = project.service<DataSpellWorkspaceContextService>()
    // Entries are matched by URL, so pointer objects from different owners still match.
    val contextFileUrls = contextService.files.map { it.filePointer.url }.toSet()
    synchronized(pointers) {
      val removed = pointers.removeIf { it.url in contextFileUrls }
      if (removed) {
        _countChanged.value = pointers.size
      }
    }
  }

  internal fun removeFilesOutsideProjectScope() {
    val scope = searchScope(project)
    synchronized(pointers) {
      var changed = false
      val iterator = pointers.iterator()
      while (iterator.hasNext()) {
        val pointer = iterator.next()
        val file = pointer.file
        // A null file means the target no longer exists, and it is pruned like an out-of-scope
        // file.
        val inScope = file != null && file.isValid && scope.contains(file)
        if (!inScope) {
          iterator.remove()
          changed = true
        }
      }
      if (changed) {
        _countChanged.value = pointers.size
      }
    }
  }

  fun addPointers(files: Collection<VirtualFile>): Int {
    val pointerManager = VirtualFilePointerManager.getInstance()
    val contextService = project.service<DataSpellWorkspaceContextService>()
    // Read before the lock is taken, so the context service is not queried while the set is
    // locked.
    val contextFileUrls = contextService.files.map { it.filePointer.url }.toSet()
    var addedCount = 0
    synchronized(pointers) {
      // This snapshot is taken while holding the lock and is updated inside the loop.
      val existingSuggestions = pointers.map { it.url }.toMutableSet()
      for (file in files) {
        val urlToAdd = file.url
        // add returns false for a URL already suggested or repeated earlier in files. For example,
        // files [a.csv, b.csv, a.csv], with b.csv in context and an empty set, add only a.csv and
        // return 1.
        if (urlToAdd !in contextFileUrls && existingSuggestions.add(urlToAdd)) {
          // The service is the parent disposable, so the pointer's lifetime is tied to it, and the
          // shared listener hears its validity changes.
          val pointer = pointerManager.create(file, this, filePointerListener)
          pointers.add(pointer)
          addedCount++
        }
      }

      _countChanged.value = pointers.size
    }
    // Counts only new pointers; this count is what the notification reports.
    return addedCount
  }

  fun getValidFiles(): List<VirtualFile> {
    val validFiles = mutableListOf<VirtualFile>()
    synchronized(pointers) {
      val iterator = pointers.iterator()
      while (iterator.hasNext()) {
        val pointer = iterator.next()
        val file = pointer.file
        // Missing, invalid and directory entries are removed from the set while it is listed.
        if (file != null && file.isValid && !file.isDirectory) {
          validFiles.add(file)
        }
        else {
          iterator.remove()
        }
      }
    }
    return validFiles
  }

  fun getValidFilesSortedByName(): List<VirtualFile> {
    val files = getValidFiles()
    UiUtils.naturalSorted(files)
    // Lowercased names are compared naturally, so data2.csv comes before Data10.csv; the same name
    // in different folders is ordered by path.
    return files.sortedWith(compareBy<VirtualFile, String>(NaturalComparator.INSTANCE) { it.name.lowercase() }.thenBy { it.path })
  }

  fun removeFile(file: VirtualFile) {
    synchronized(pointers) {
      val iterator = pointers.iterator()
      while (iterator.hasNext()) {
        val pointer = iterator.next()
        // Stops at the first match because URLs are unique, and publishes the size only when an
        // entry was removed.
        if (pointer.url == file.url) {
          iterator.remove()
          _countChanged.value = pointers.size
          break
        }
      }
    }
  }

  override fun dispose() {
  }

  fun showNotificationIfNeeded(fileCount: Int) {
    if (fileCount <= 0) return

    val toolWindowManager = ToolWindowManager.getInstance(project)
    val toolWindow = toolWindowManager.getToolWindow("DataToolWindow")
    // Continues only when the window exists and is hidden: a missing window gives null != false,
    // which returns, as does a visible window.
    if (toolWindow?.isVisible != false) return

    val notificationService = DataSuggestionNotificationService.getInstance(project)
    // The notification service decides whether a notification may be shown, and
    // recordNotificationShown reports each one that was shown.
    if (!notificationService.canShowNotification()) return

    val message = DataSpellImplBundle.message("data.toolwindow.notification.new.files.detected", fileCount)

    val notification = NotificationGroupManager.getInstance()
      .getNotificationGroup("Data Tool Window Notifications")
      .createNotification(message, NotificationType.INFORMATION)

    val actionText = DataSpellImplBundle.message("data.toolwindow.notification.open.action")
    // Clicking the action closes the notification, and the tool window is looked up again at click
    // time.
    notification.addAction(NotificationAction.createSimpleExpiring(actionText) {
      ToolWindowManager.getInstance(project).getToolWindow("DataToolWindow")?.show()
    })

    notification.notify(project)
    notificationService.recordNotificationShown()
  }
}
