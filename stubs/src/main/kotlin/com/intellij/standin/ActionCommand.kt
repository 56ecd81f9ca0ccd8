// Stand-in IDE launcher: the `action <id> [file] [--cell N] [--then <id>]...` command.
package com.intellij.standin

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

/** The data an action sees: the project and the selected file. */
fun StandInIde.actionContext(file: VirtualFile?): DataContext {
  DataManager.getInstance().ideContext = SnapshotDataContext(mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file), null)
  return DataManager.getInstance().getDataContext(null)
}

/** Opens the file, then for the action and each `--then` action: update, and if enabled actionPerformed; waits for its work. */
fun StandInIde.actionCommand(id: String, path: String?) {
  val file = path?.let { open(it) }
  for (actionId in listOf(id) + options.then) {
    val action = ActionManager.getInstance().getAction(actionId) ?: error("no action $actionId")
    val event = AnActionEvent(actionContext(file), action.templatePresentation.clone(), "launcher")
    if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(event) } else action.update(event)
    val p = event.presentation
    println("action $actionId: ${p.text.orEmpty()} (${if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"})")
    if (!p.isEnabledAndVisible) continue
    try { SwingUtilities.invokeAndWait { action.actionPerformed(event) } } catch (e: InvocationTargetException) { throw e.cause ?: e }
    ApplicationManager.getApplication().waitForBackgroundWork()
  }
}
