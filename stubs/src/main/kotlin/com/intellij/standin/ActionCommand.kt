// Stand-in IDE launcher: the `action <id> [file] [--cell N] [--then <id>]... [--repeat N]` command.
package com.intellij.standin

import com.intellij.dataWrangler.DW_SESSION
import com.intellij.dataWrangler.DataWranglerSessions
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.MouseEvent
import kotlinx.serialization.json.JsonElement
import java.lang.reflect.InvocationTargetException
import javax.swing.JButton
import javax.swing.SwingUtilities

/**
 * The data an action sees: the project, the selected editor's file (else the file given), and what the selected
 * editor's component (else the file's grid) gives.
 */
fun StandInIde.actionContext(file: VirtualFile?): DataContext {
  val editor = FileEditorManager.getInstance(project).selectedEditor?.takeIf { grid == null || it !== editorUnderGrid }
  val notebookEditor = (editor?.getFile() ?: file)?.let { editors[it] }?.editor
  DataManager.getInstance().ideContext = SnapshotDataContext(mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.VIRTUAL_FILE.name to (editor?.getFile() ?: file),
    CommonDataKeys.EDITOR.name to notebookEditor, DW_SESSION.name to DataWranglerSessions.getInstance(project).current(notebookEditor)), null)
  return DataManager.getInstance().getDataContext(editor?.getComponent() ?: grid?.getPanel()?.getComponent())
}

/** Prints an editor: its name and file, the data its component provides and the component tree. */
fun StandInIde.printEditor(editor: FileEditor) {
  println("editor: ${editor.getName()} for ${editor.getFile().name}")
  printChartFile(editor.getFile())
  val json = jacksonObjectMapper()
  for ((key, value) in (DataManager.getInstance().getDataContext(editor.getComponent()) as SnapshotDataContext).values)
    println("  data $key: " + if (value !is JsonElement && (value is Map<*, *> || value is List<*>)) json.writeValueAsString(value) else value.toString())
  printTree(editor.getComponent(), "  ")
  options.png?.let { paint(editor.getComponent(), it) }
}

/**
 * Opens the file, then for the action and each `--then` action: update, and if enabled actionPerformed, clicked
 * --repeat times half a second apart (a toolbar button's click); waits for its work. A changed icon is printed.
 */
fun StandInIde.actionCommand(id: String, path: String?) {
  options.opens.forEach { open(it) }
  val file = path?.let { open(it) }
  if (options.run) file?.let { editors[it] }?.let { runCellsAbove(it) }
  options.table?.let { openTable(it) }
  for (actionId in listOf(id) + options.then) {
    val action = ActionManager.getInstance().getAction(actionId) ?: if (clickButton(actionId)) continue else error("no action $actionId")
    fun event() = AnActionEvent(actionContext(file), action.templatePresentation.clone(), "launcher",
      MouseEvent(JButton(action.templateText), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)).also { e ->
      if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(e) } else action.update(e)
    }
    val before = FileEditorManager.getInstance(project).selectedEditor
    val filesBefore = projectFiles()
    for (click in 1..options.repeat) {
      if (click > 1) Thread.sleep(500)
      val event = event()
      val p = event.presentation
      println("action $actionId: ${p.text.orEmpty()} (${if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"})")
      if (!p.isEnabledAndVisible) continue
      try { SwingUtilities.invokeAndWait { if (action is ActionGroup && action.isPopup && !p.isPerformGroup) showPopupGroup(action, event) else action.actionPerformed(event) } }
      catch (e: InvocationTargetException) { throw e.cause ?: e }
    }
    file?.let { editors[it] }?.let { SwingUtilities.invokeAndWait { showCellInputs(it) } }
    ApplicationManager.getApplication().waitForBackgroundWork(200_000)
    projectFiles().filter { (f, time) -> filesBefore[f] != time }.keys.forEach { println("file written: $it") }
    FileEditorManager.getInstance(project).selectedEditor?.takeIf { it !== before }?.let { printEditor(it) }
    event().presentation.icon?.takeIf { it != action.templatePresentation.icon }?.let { println("icon: $it") }
  }
}

/** A clicked popup group shows its children; the answer chooses one by its text. */
private fun showPopupGroup(group: ActionGroup, event: AnActionEvent) =
  JBPopupFactory.getInstance().createActionGroupPopup(event.presentation.text, group, event.dataContext, null, false).showUnderneathOf(JButton())

/** The project's files (outside .idea) with their modification times. */
private fun StandInIde.projectFiles(): Map<String, Long> = java.nio.file.Files.walk(project.basePath).use { paths ->
  paths.filter { java.nio.file.Files.isRegularFile(it) && !project.basePath.relativize(it).startsWith(".idea") }
    .toList().associate { project.basePath.relativize(it).toString() to java.nio.file.Files.getLastModifiedTime(it).toMillis() }
}
