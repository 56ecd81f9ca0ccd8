// Stand-in for the host IDE's API of package com.intellij.openapi.fileChooser, written from this project's calls.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.standin.UserInput

open class FileChooserDescriptor(val title: String = "")

class FileSaverDescriptor(title: String, val description: String, vararg val extensions: String) : FileChooserDescriptor(title)

object FileChooserDescriptorFactory {
  @JvmStatic fun multiFiles() = FileChooserDescriptor()
}

/** A save dialog: the answer is the path to save to (relative to the project folder). */
class FileSaverDialog(private val descriptor: FileSaverDescriptor) {
  /**
   * baseDir is ignored here; the IDE's dialog starts in it.
   */
  fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper? =
    UserInput.askPath("save dialog: ${descriptor.title} ($filename)")?.let { VirtualFileWrapper(it.toFile()) }
}

class FileChooserFactory {
  fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog(descriptor)

  companion object {
    private val instance = FileChooserFactory()
    @JvmStatic fun getInstance() = instance
  }
}

object FileChooser {
  /** One answer, the paths to choose separated by ';' (relative to the project folder); none when cancelled. */
  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
    UserInput.ask("file chooser: ${descriptor.title}")?.split(';')
      ?.mapNotNull { LocalFileSystem.getInstance().findFileByPath(UserInput.baseDir.resolve(it).toString()) }.orEmpty().toTypedArray()
}
