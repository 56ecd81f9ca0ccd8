// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.actions, written from this project's calls.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Shows an action (enabled) when all its providers say so. */
class JupyterActonUpdater(private val providers: List<(JupyterEditorAction, AnActionEvent) -> Boolean>) {
  class Builder(val providers: MutableList<(JupyterEditorAction, AnActionEvent) -> Boolean>) {
    fun addEnabledAndVisibleProvider(provider: (JupyterEditorAction, AnActionEvent) -> Boolean) { providers.add(provider) }
  }

  fun derive(block: Builder.() -> Unit): JupyterActonUpdater = JupyterActonUpdater(Builder(providers.toMutableList()).apply(block).providers)

  fun update(action: JupyterEditorAction, e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = providers.all { it(action, e) }
  }
}
