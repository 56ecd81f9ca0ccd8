/*
 * Fills the data tool window with one content holding the panel from DataSpellDataPanelService,
 * tied to the tool window's disposable, and puts the NewDataGroup action in its title bar.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class DataSpellDataToolWindowFactory : ToolWindowFactory, DumbAware {

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val contentFactory = toolWindow.contentManager.factory
    val panel = DataSpellDataPanelService.createPanelComponent(project, toolWindow.disposable)
    // The content gets no display name and is created as not lockable.
    val content = contentFactory.createContent(panel, null, false)
    toolWindow.contentManager.addContent(content)

    val newDataGroupAction = ActionManager.getInstance().getAction("NewDataGroup")
    toolWindow.setTitleActions(listOf(newDataGroupAction))
  }

  companion object {
    const val DATA_TOOL_WINDOW_ID: String = "DataToolWindow"
  }
}
