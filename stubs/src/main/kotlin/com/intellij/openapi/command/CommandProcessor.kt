// Stand-in for the host IDE's API of package com.intellij.openapi.command, written from this project's calls.
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project

/** Runs a named command; the undoable actions it records form one undo step. */
class CommandProcessor {
  /**
   * The groupId is ignored, so commands never merge, while the IDE joins commands of one group
   * into one undo step.
   */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    if (project == null) command.run() else UndoManager.getInstance(project).inCommand(name, {}) { command.run() }
    println("command: ${name ?: ""}")
  }

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance() = instance
  }
}
