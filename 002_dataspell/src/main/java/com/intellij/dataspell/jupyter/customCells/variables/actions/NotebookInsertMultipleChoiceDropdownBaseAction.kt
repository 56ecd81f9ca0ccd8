/*
 * Popup action group that takes its children from another registered action group, looked up by id
 * on every getChildren call, and shows its own text in the toolbar. It is visible only when the
 * registry flag is on and the current notebook's language is Python or a kind of Python.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.jupyter.core.jupyter.helper.getNotebook
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.python.PythonLanguage

abstract class NotebookInsertMultipleChoiceDropdownBaseAction(private val popupGroupId: String) : DefaultActionGroup(), DumbAware {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    // With isPerformGroup false, clicking the group opens the popup instead of running the group
    // as an action.
    templatePresentation.isPerformGroup = false
    isPopup = true
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // popupGroupId must name a registered ActionGroup, otherwise this cast fails.
    val delegate = ActionManager.getInstance().getAction(popupGroupId) as ActionGroup
    return delegate.getChildren(e)
  }

  override fun update(e: AnActionEvent) {
    if (!Registry.`is`("dataspell.variable.cells.menu.enabled")) {
      e.presentation.isVisible = false
      return
    }

    val notebook = getNotebook(e.dataContext)
    // A missing notebook or language gives false, which hides the group.
    val isPythonNotebook = (notebook?.language?.isKindOf(PythonLanguage.getInstance())) == true
    e.presentation.isVisible = isPythonNotebook
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
