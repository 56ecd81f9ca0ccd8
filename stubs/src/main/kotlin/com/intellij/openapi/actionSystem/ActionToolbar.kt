// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem, written from this project's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A row of buttons, one per action of a group; a custom-component action shows its own component. */
interface ActionToolbar {
  val component: JComponent
  fun setTargetComponent(component: JComponent?)
  /** Runs each action's update with the data of the target component, and shows the new texts and icons. */
  fun updateActions(dataContext: DataContext)
  /** The buttons with the actions they run. */
  val buttons: List<Pair<AnAction, JComponent>>

  companion object {
    @JvmField val DEFAULT_MINIMUM_BUTTON_SIZE = Dimension(22, 22)
  }
}

class ActionToolbarImpl(val place: String, group: ActionGroup) : ActionToolbar {
  /** The toolbar's panel; it knows its toolbar. */
  inner class ToolbarPanel : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    val toolbar: ActionToolbarImpl get() = this@ActionToolbarImpl
  }

  override val component = ToolbarPanel()
  var targetComponent: JComponent? = null
    private set
  override val buttons: List<Pair<AnAction, JComponent>> = group.getChildren(null).filter { it !is Separator }.map { action ->
    val presentation = action.templatePresentation.clone()
    val button = if (action is CustomComponentAction) action.createCustomComponent(presentation, place)
                 else ActionButtonWithText(action, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)
    presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
    component.add(button)
    action to button
  }

  override fun setTargetComponent(component: JComponent?) { targetComponent = component }

  override fun updateActions(dataContext: DataContext) {
    for ((action, button) in buttons) {
      val presentation = (button as? ActionButtonWithText)?.presentation ?: continue
      action.update(AnActionEvent(dataContext, presentation, place))
      button.refresh()
    }
  }
}
