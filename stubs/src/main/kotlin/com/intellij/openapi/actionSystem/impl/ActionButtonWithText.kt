// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem.impl, written from this project's calls.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.Dimension
import javax.swing.JButton

/** A button with the action's text (a down arrow when it opens a popup); a click runs the action with the button's presentation. */
open class ActionButtonWithText(action: AnAction, val presentation: Presentation, place: String, minimumSize: Dimension) : JButton(presentation.text) {
  var context: DataContext? = null

  init {
    // The button takes this state once, so later changes to the presentation never reach it,
    // unlike in the IDE.
    isEnabled = presentation.isEnabled
    icon = presentation.icon
    addActionListener {
      ActionUtil.performAction(action, AnActionEvent(context ?: DataManager.getInstance().getDataContext(this), presentation, place))
    }
  }

  open fun shallPaintDownArrow(): Boolean = false

  fun setHorizontalTextAlignment(alignment: Int) { horizontalAlignment = alignment }
}
