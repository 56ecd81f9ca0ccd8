/*
 * Watches VFS events for files that get a data-format extension through creation, copy or rename,
 * and hands them to the owning project's FilesSuggesterService. prepareChange filters by path or
 * new name only, so it needs no file lookups. afterVfsChange then resolves the real VirtualFile
 * objects, drops directories and groups the files by project. For each project it registers
 * pointers and asks for a notification, passing the number of files.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

import com.intellij.dataspell.impl.toolwindow.DataSpellDataFormats
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.PathUtil

internal class DataToolwindowSuggestionVfsListener : AsyncFileListener {
  override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
    val relevantEvents = mutableListOf<VFileEvent>()

    for (event in events) {
      if (event is VFileCreateEvent || event is VFileCopyEvent) {
        // The extension is lowercased, so "a.CSV" and "a.csv" give the same key. A file with no
        // extension gives null and is skipped.
        val extension = PathUtil.getFileExtension(event.path)?.lowercase()
        if (extension != null && DataSpellDataFormats.allFormats.contains(extension)) {
          relevantEvents.add(event)
        }
      } else if (event is VFilePropertyChangeEvent && event.propertyName == VirtualFile.PROP_NAME) {
        // Only the new name counts. Renaming away from a data extension is ignored, and a
        // non-string value skips the event.
        val newName = event.newValue as? String ?: continue
        val newExtension = PathUtil.getFileExtension(newName)?.lowercase()
        if (newExtension != null && DataSpellDataFormats.allFormats.contains(newExtension)) {
          relevantEvents.add(event)
        }
      }
    }

    // Returning null tells the platform this batch needs no applier.
    if (relevantEvents.isEmpty()) return null

    return object : AsyncFileListener.ChangeApplier {
      override fun afterVfsChange() {
        val filesToAdd = mutableListOf<VirtualFile>()

        for (event in relevantEvents) {
          when (event) {
            is VFileCreateEvent -> {
              // The created file can still be missing after the change. Such events are skipped
              // rather than failing the batch.
              val file = event.file ?: continue
              // A directory named like "x.csv" passes the extension check, so it is filtered out
              // here.
              if (!file.isDirectory) {
                filesToAdd.add(file)
              }
            }
            is VFileCopyEvent -> {
              val file = event.findCreatedFile() ?: continue
              if (!file.isDirectory) {
                filesToAdd.add(file)
              }
            }
            is VFilePropertyChangeEvent -> {
              val file = event.file
              if (!file.isDirectory) {
                filesToAdd.add(file)
              }
            }
          }
        }

        if (filesToAdd.isEmpty()) return


        // Each file is attributed to the first open project whose scope contains it
        val filesByProject = mutableMapOf<Project, MutableList<VirtualFile>>()

        for (file in filesToAdd) {
          // A file outside every open project's scope is dropped. A file that several projects
          // contain goes only to the first one in openProjects order.
          for (project in ProjectManager.getInstance().openProjects) {
            val scope = FilesSuggesterService.searchScope(project)
            if (scope.contains(file)) {
              filesByProject.computeIfAbsent(project) { mutableListOf() }.add(file)
              break
            }
          }
        }

        for ((project, files) in filesByProject) {
          // A project closed since the grouping is skipped.
          if (!project.isDisposed) {
            project.service<FilesSuggesterService>().addPointers(files)
            // The count is per project: three new data files in one project give
            // showNotificationIfNeeded(3).
            project.service<FilesSuggesterService>().showNotificationIfNeeded(files.size)
          }
        }
      }
    }
  }
}
