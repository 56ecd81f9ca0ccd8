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

/** A button with the action's text; a click runs the action in the button's data context. */
class ActionButtonWithText(action: AnAction, presentation: Presentation, place: String, minimumSize: Dimension) : JButton(presentation.text) {
  var context: DataContext? = null

  init {
    isEnabled = presentation.isEnabled
    addActionListener {
      ActionUtil.performAction(action, AnActionEvent(context ?: DataManager.getInstance().getDataContext(this), action.templatePresentation.clone(), place))
    }
  }
}
