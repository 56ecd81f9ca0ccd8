// Stand-in IDE launcher: the `action` command and the data grid editor that a .csv file opens in.
package com.intellij.standin

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.datagrid.TableDataGrid
import com.intellij.icons.PlaceholderIcon
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.scientific.tables.panel.DSTableData
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.TableDataRetriever
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.SwingUtilities

/** Opens a .csv/.tsv file in the data grid: a page of --page-size rows, the selection from --select (else the whole page). */
fun StandInIde.openGrid(file: VirtualFile) {
  val grid = TableDataGrid.fromCsv(file.contentsToString(), file.extension.equals("tsv", true), options.pageSize)
  options.select?.let { grid.select(it) }
  grids[file] = grid
  val model = grid.getDataModel(com.intellij.database.run.ui.DataAccessType.DATA_WITH_MUTATIONS)
  println("opened ${file.name}: grid, ${model.columns.joinToString(", ") { "${it.name} ${it.typeName}" }}; ${grid.allRows.size} rows, page of ${model.rowCount}")
}

/** What the focused editor offers to an action: the project, its file and, for a grid, the grid and its table. */
fun StandInIde.dataContext(file: VirtualFile?): DataContext {
  val grid = file?.let { grids[it] }
  return DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      DatabaseDataKeys.DATA_GRID_KEY.name -> grid
      PlatformDataKeys.CONTEXT_COMPONENT.name -> grid?.table
      DS_TABLE_DATA_KEY.name -> grid?.let { DSTableData(TableDataRetriever(it.allRows.size)) }
      else -> null
    }
  }
}

private fun update(action: AnAction, e: AnActionEvent) {
  if (action.getActionUpdateThread() == ActionUpdateThread.EDT) SwingUtilities.invokeAndWait { action.update(e) }
  else ApplicationManager.getApplication().executeOnPooledThread { action.update(e) }.get()
}

/**
 * Opens the file, runs the action's update and, if it is enabled, actionPerformed (clicked --repeat times, half a
 * second apart), then waits for its background work.
 */
fun StandInIde.actionCommand(id: String, path: String?) {
  val action = ActionManager.getInstance().getAction(id) ?: error("no action $id")
  val file = path?.let { open(it) }
  val context = dataContext(file)
  fun event(): AnActionEvent {
    val presentation = action.templatePresentation.clone()
    return AnActionEvent(context, presentation, "StandInIde", MouseEvent(JButton(presentation.text), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false))
  }
  for (i in 1..options.repeat) {
    if (i > 1) Thread.sleep(500)
    val e = event()
    update(action, e)
    when {
      !e.presentation.isVisible -> println("action $id: hidden")
      !e.presentation.isEnabled -> println("action $id: disabled")
      else -> {
        println("action $id: ${e.presentation.text ?: ""}")
        SwingUtilities.invokeAndWait { action.actionPerformed(e) }
      }
    }
  }
  ApplicationManager.getApplication().waitForBackgroundWork(200_000)
  val after = event().also { e -> update(action, e) }
  (after.presentation.icon as? PlaceholderIcon)?.takeIf { it != action.templatePresentation.icon }?.let { println("icon: ${it.name}") }
}
