// Stand-in IDE: the launcher's `vfs write|rename|move|copy|delete <path> [arg]` command. It changes the project's
// files on disk as the IDE's VFS does and hands the events to the BulkFileListener listeners and async file listeners plugin.xml registers.
package com.intellij.standin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.io.delete
import java.nio.file.Files
import kotlin.io.path.copyToRecursively
import kotlin.io.path.exists

/**
 * write: creates or changes the file with the text [arg]; rename: gives it the name [arg]; move: into the folder [arg];
 * copy: to the path [arg]; delete: the file or folder. Paths are relative to the project. Then waits for the listeners' work.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
fun StandInIde.vfsCommand(op: String, path: String, arg: String?) {
  val fs = LocalFileSystem.getInstance()
  val nio = project.basePath.resolve(path).normalize()
  fun file(p: java.nio.file.Path): VirtualFile = fs.fileAt(p)
  fun argument(): String = arg ?: error("vfs $op needs an argument")
  /** Creates a missing folder as its own step, as the IDE does before it moves or copies into it. */
  fun folder(dir: java.nio.file.Path): java.nio.file.Path {
    val top = generateSequence(dir) { it.parent }.takeWhile { !it.exists() }.lastOrNull() ?: return dir
    Files.createDirectories(dir)
    publish(VFileCreateEvent(file(top.parent), top.fileName.toString(), true, file(top)))
    return dir
  }
  val event: VFileEvent = when (op) {
    "write" -> {
      val existed = nio.exists()
      Files.createDirectories(nio.parent)
      Files.writeString(nio, argument().replace("\\n", "\n"))
      if (existed) VFileContentChangeEvent(file(nio)) else VFileCreateEvent(file(nio.parent), nio.fileName.toString(), false, file(nio))
    }
    "rename" -> {
      val event = VFilePropertyChangeEvent(file(nio), VirtualFile.PROP_NAME, nio.fileName.toString(), argument())
      Files.move(nio, nio.resolveSibling(argument()))
      event
    }
    "move" -> {
      val target = folder(project.basePath.resolve(argument()).normalize())
      Files.move(nio, target.resolve(nio.fileName))
      VFileMoveEvent(file(target.resolve(nio.fileName)), file(nio.parent), file(target))
    }
    "copy" -> {
      val target = project.basePath.resolve(argument()).normalize()
      folder(target.parent)
      nio.copyToRecursively(target, followLinks = false, overwrite = false)
      VFileCopyEvent(file(nio), file(target.parent), target.fileName.toString())
    }
    "delete" -> VFileDeleteEvent(file(nio)).also { nio.delete(true) }
    else -> error("usage: vfs write|rename|move|copy|delete <path> [arg]")
  }
  publish(event)
  printRemoteTree()
}

private fun StandInIde.publish(event: VFileEvent) {
  println("vfs: $event")
  // Only after() is called here; the platform's VFS also calls each BulkFileListener's before()
  // ahead of the change.
  listeners(BulkFileListener::class.java).forEach { it.after(listOf(event)) }
  // prepareChange runs here only once the files have changed on disk; the platform calls it before
  // it applies the events.
  ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener").getExtensionList().mapNotNull { it.prepareChange(listOf(event)) }.forEach { it.afterVfsChange() }
  ApplicationManager.getApplication().waitForBackgroundWork()
}
