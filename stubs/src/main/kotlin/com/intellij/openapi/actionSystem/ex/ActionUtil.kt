// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem.ex, written from this project's calls.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Key

object ActionUtil {
  /** A presentation's client property: the toolbar shows the action's text beside its icon. */
  @JvmField val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")
  /** The presentation's client property for the grey text after an item's text. */
  const val SECONDARY_TEXT = "SECONDARY_TEXT"

  /** Updates the action with the event and runs it when it is enabled and visible. Returns whether it ran. */
  @JvmStatic fun performAction(action: AnAction, event: AnActionEvent): Boolean {
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) return false
    action.actionPerformed(event)
    return true
  }
}
