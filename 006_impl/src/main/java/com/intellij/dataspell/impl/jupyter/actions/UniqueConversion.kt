/*
 * Skips an action when another for the same file already holds that file's flag: tryExecute claims
 * a per-file AtomicBoolean, runs the action, then clears and removes it. A skipped call is
 * dropped, not queued, and isLocked reads the flag.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@Service
internal class UniqueConversion {
  private val locks = ConcurrentHashMap<VirtualFile, AtomicBoolean>()

  fun isLocked(file: VirtualFile): Boolean = locks[file]?.get() == true

  suspend fun tryExecute(file: VirtualFile, action: suspend () -> Unit) {
    val lock = locks.computeIfAbsent(file) { AtomicBoolean(false) }
    if (lock.compareAndSet(false, true)) {
      try {
        action()
      }
      finally {
        lock.set(false)
        // Removes the entry only if it still maps to this flag, so a newer entry for the file is
        // left alone.
        locks.remove(file, lock)
      }
    }
  }
}
