// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** The files open in the stand-in's editors. */
@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
  val openFiles = CopyOnWriteArrayList<VirtualFile>()
  val selectedFiles: Array<VirtualFile> get() = openFiles.toTypedArray()

  /** Opens the file in an editor: the stand-in prints it. */
  fun openFile(file: VirtualFile): List<Any> {
    openFiles.addIfAbsent(file)
    println("opened in editor: ${file.name}")
    return emptyList()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
