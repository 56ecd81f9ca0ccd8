/*
 * Base for toolbar dropdown groups whose children are fetched on each request from another
 * registered action group named by popupGroupId; subclasses only pass that id. The group shows its
 * text in the toolbar, opens as a popup instead of performing an action itself, and is visible
 * only while a registry flag is on.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry

abstract class NotebookInsertMultipleChoiceDropdownBaseAction(
  private val popupGroupId: String
) : DefaultActionGroup(), DumbAware {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    templatePresentation.isPerformGroup = false
    isPopup = true
  }

  /**
   * popupGroupId must name a registered ActionGroup; otherwise the cast throws.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    return ActionManager.getInstance()
      .getAction(popupGroupId)
      .let { it as ActionGroup }
      .getChildren(e)
  }

  override fun update(e: AnActionEvent) {
    // Only visibility follows the registry flag; the enabled state is left unchanged.
    val enabled = Registry.`is`("dataspell.variable.cells.menu.enabled")
    e.presentation.isVisible = enabled
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
