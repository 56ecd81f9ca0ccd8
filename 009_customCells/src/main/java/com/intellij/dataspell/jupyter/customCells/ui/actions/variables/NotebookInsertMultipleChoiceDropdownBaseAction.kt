/*
 * Popup action group whose children are fetched on every call from another registered group named
 * by popupGroupId, so the dropdown mirrors that group's current contents. It shows its text in a
 * small font in the toolbar. It is visible only while the registry flag is on, and its updates run
 * on the background thread.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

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
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      // Without it instead of popup with children top level action will be clicked
      isPerformGroup = false
    }
    isPopup = true
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // If popupGroupId is not registered, or names something other than an ActionGroup, this cast
    // throws.
    val delegate = ActionManager.getInstance().getAction(popupGroupId) as ActionGroup
    return delegate.getChildren(e)
  }

  override fun update(e: AnActionEvent) {
    val isEnabled = Registry.`is`("dataspell.variable.cells.menu.enabled")
    // Only visibility is set here; the enabled state is not changed.
    e.presentation.isVisible = isEnabled
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
