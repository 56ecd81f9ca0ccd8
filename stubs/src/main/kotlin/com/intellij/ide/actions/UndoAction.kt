// Stand-in for the host IDE's API of package com.intellij.ide.actions, written from this project's calls.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.undo.UndoManager

/** The host's Undo (`$Undo`): undoes the project's last command. */
class UndoAction : AnAction("Undo") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { UndoManager.getInstance(it).isUndoAvailable() } == true
  }

  override fun actionPerformed(e: AnActionEvent) = println("undone: ${UndoManager.getInstance(e.project!!).undo()}")
}
