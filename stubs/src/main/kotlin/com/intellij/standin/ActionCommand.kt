// Stand-in IDE launcher: the `action <id> [file] [--cell N] [--then <id>]...` command.
package com.intellij.standin

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

/** The data an action sees: that of the selected editor's component, the project and the selected editor's file (else the file given). */
fun StandInIde.actionContext(file: VirtualFile?): DataContext {
  val editor = FileEditorManager.getInstance(project).selectedEditor
  DataManager.getInstance().ideContext = SnapshotDataContext(mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to (editor?.getFile() ?: file)), null)
  return DataManager.getInstance().getDataContext(editor?.getComponent())
}

/** Prints an editor: its name and file, the data its component provides and the component tree. */
fun StandInIde.printEditor(editor: FileEditor) {
  println("editor: ${editor.getName()} for ${editor.getFile().name}")
  val json = jacksonObjectMapper()
  for ((key, value) in (DataManager.getInstance().getDataContext(editor.getComponent()) as SnapshotDataContext).values)
    println("  data $key: " + if (value is Map<*, *> || value is List<*>) json.writeValueAsString(value) else value.toString())
  printTree(editor.getComponent(), "  ")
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
    val before = FileEditorManager.getInstance(project).selectedEditor
    try { SwingUtilities.invokeAndWait { action.actionPerformed(event) } } catch (e: InvocationTargetException) { throw e.cause ?: e }
    ApplicationManager.getApplication().waitForBackgroundWork()
    FileEditorManager.getInstance(project).selectedEditor?.takeIf { it !== before }?.let { printEditor(it) }
  }
}
