// Stand-in for the host IDE's API of package com.intellij.openapi.command.undo, written from this project's calls.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface UndoableAction {
  fun undo()
  fun redo() {}
  fun getAffectedDocuments(): Array<DocumentReference>? = null
  fun isGlobal(): Boolean = false
}

/**
 * The project's undo stack: one entry per command, holding how to undo it (the stand-in restores the documents and
 * notebook models as they were before the command, then undoes the actions registered in the command).
 */
@Service(Service.Level.PROJECT)
class UndoManager(private val project: Project) {
  class Command(val name: String?, val restore: () -> Unit) {
    val actions = mutableListOf<UndoableAction>()
  }

  private val commands = ArrayDeque<Command>()
  private var current: Command? = null

  fun <T> inCommand(name: String?, restore: () -> Unit, run: () -> T): T {
    val command = Command(name, restore)
    // In this stub a nested call gets its own entry and stops the outer call's recording, while
    // the IDE runs nested commands as part of the outer one.
    current = command
    try { return run() } finally { current = null; commands.addLast(command) }
  }

  fun undoableActionPerformed(action: UndoableAction) { current?.actions?.add(action) }

  fun isUndoAvailable(): Boolean = commands.isNotEmpty()

  /** Undoes the last command; returns its name. */
  fun undo(): String? {
    val command = commands.removeLastOrNull() ?: return null
    command.restore()
    command.actions.asReversed().forEach { it.undo() }
    return command.name
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
