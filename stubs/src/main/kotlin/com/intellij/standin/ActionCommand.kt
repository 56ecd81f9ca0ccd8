// Stand-in IDE launcher: the `action <id> [file] [--cell N] [--then <id>]... [--repeat N]` command.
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
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import javax.swing.JButton
import javax.swing.SwingUtilities

/** The data an action sees: the project and the selected file, and what the file's editor component gives (a grid's data). */
fun StandInIde.actionContext(file: VirtualFile?): DataContext {
  DataManager.getInstance().ideContext = SnapshotDataContext(mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to file), null)
  return DataManager.getInstance().getDataContext(file?.let { grids[it] }?.getPanel()?.getComponent())
}

/**
 * Opens the file, then for the action and each `--then` action: update, and if enabled actionPerformed, clicked
 * --repeat times half a second apart (a toolbar button's click); waits for its work. A changed icon is printed.
 */
fun StandInIde.actionCommand(id: String, path: String?) {
  val file = path?.let { open(it) }
  for (actionId in listOf(id) + options.then) {
    val action = ActionManager.getInstance().getAction(actionId) ?: error("no action $actionId")
    fun event() = AnActionEvent(actionContext(file), action.templatePresentation.clone(), "launcher",
      MouseEvent(JButton(action.templateText), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)).also { e ->
      if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(e) } else action.update(e)
    }
    for (click in 1..options.repeat) {
      if (click > 1) Thread.sleep(500)
      val event = event()
      val p = event.presentation
      println("action $actionId: ${p.text.orEmpty()} (${if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"})")
      if (!p.isEnabledAndVisible) continue
      try { SwingUtilities.invokeAndWait { action.actionPerformed(event) } } catch (e: InvocationTargetException) { throw e.cause ?: e }
    }
    ApplicationManager.getApplication().waitForBackgroundWork(200_000)
    event().presentation.icon?.takeIf { it != action.templatePresentation.icon }?.let { println("icon: $it") }
  }
}
