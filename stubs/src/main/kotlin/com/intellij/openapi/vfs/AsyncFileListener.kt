// Stand-in for the host IDE's API of package com.intellij.openapi.vfs (file listeners and refresh), written from this project's calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.nio.file.Files
import java.nio.file.Path

interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}
    fun afterVfsChange() {}
  }
}

/**
 * The stand-in's file watcher: the files of a folder seen at the last refresh are kept in <folder>/.idea/vfs.txt;
 * a refresh reports the files created since then to the registered async listeners (none on the first refresh).
 */
object VfsRefresh {
  private val LISTENERS = ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener")

  fun refresh(root: Path) {
    val snapshot = root.resolve(".idea").resolve("vfs.txt")
    val now = Files.walk(root).use { s -> s.filter { Files.isRegularFile(it) && !it.startsWith(root.resolve(".idea")) }.map { root.relativize(it).toString() }.sorted().toList() }
    val before = if (Files.exists(snapshot)) Files.readAllLines(snapshot).toSet() else null
    Files.createDirectories(snapshot.parent)
    Files.writeString(snapshot, now.joinToString("") { "$it\n" })
    val events = now.filter { before != null && it !in before }.mapNotNull { rel ->
      val path = root.resolve(rel)
      LocalFileSystem.getInstance().findFileByPath(path.parent.toString())?.let { VFileCreateEvent(it, path.fileName.toString(), false) }
    }
    fire(events)
  }

  fun fire(events: List<VFileEvent>) {
    if (events.isEmpty()) return
    events.forEach { println("file event: $it") }
    LISTENERS.getExtensionList().mapNotNull { it.prepareChange(events) }.forEach { it.beforeVfsChange(); it.afterVfsChange() }
  }
}
