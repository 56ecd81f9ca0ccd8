// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem (toolbars), written from this project's calls.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The visible actions of a group, updated in the data context of [targetComponent] (again when it is set): a custom
 * component action's own component, else a button with its text.
 */
class ActionToolbar(private val place: String, private val group: ActionGroup) {
  val component = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))

  var targetComponent: JComponent? = null
    set(value) { field = value; update() }

  init {
    update()
  }

  private fun update() {
    component.removeAll()
    val context = DataManager.getInstance().getDataContext(targetComponent)
    for (action in group.getChildren(null).filter { it !is Separator }) {
      val presentation = action.templatePresentation.clone()
      action.update(AnActionEvent(context, presentation, place))
      if (!presentation.isVisible) continue
      component.add(if (action is CustomComponentAction) action.createCustomComponent(presentation, place)
                    else ActionButtonWithText(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE).also { it.context = context })
    }
  }

  companion object {
    @JvmField val DEFAULT_MINIMUM_BUTTON_SIZE = Dimension(22, 22)
  }
}
