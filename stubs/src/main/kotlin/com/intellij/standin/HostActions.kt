// Stand-in IDE: the platform's own actions that our action groups refer to ($Delete, $Undo).
package com.intellij.standin

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.command.undo.UndoManager

object HostActions {
  /** Delete: the context's delete provider deletes the selection. */
  private class Delete : AnAction("Delete") {
    override fun update(e: AnActionEvent) {
      val provider: DeleteProvider? = e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      e.presentation.isEnabledAndVisible = provider?.canDeleteElement(e.dataContext) == true
      (provider as? com.intellij.ide.TitledHandler)?.getActionTitle()?.let { e.presentation.text = it }
    }
    override fun actionPerformed(e: AnActionEvent) { e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)?.deleteElement(e.dataContext) }
  }

  /** Undo: undoes the project's last command. */
  private class Undo : AnAction("Undo") {
    /**
     * Unlike the platform's Undo action, this one asks with no file editor and leaves the text as
     * "Undo"; the platform's action asks about the focused editor and names the command in its
     * text.
     */
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = e.project?.let { UndoManager.getInstance(it).isUndoAvailable() } == true }
    override fun actionPerformed(e: AnActionEvent) { e.project?.let { UndoManager.getInstance(it).undo()?.let { name -> println("undo: $name") } } }
  }

  fun register(manager: ActionManager) {
    manager.registerAction("\$Delete", Delete())
    manager.registerAction("\$Undo", Undo())
  }
}
