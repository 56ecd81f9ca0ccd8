// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.actions, written from this project's calls.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** An action of a notebook editor: shown while the context holds one and its updater's providers agree. */
abstract class JupyterEditorActionBase : JupyterEditorAction() {
  open fun createActionUpdater(): JupyterActonUpdater = JupyterActonUpdater(listOf { _, e -> e.dataContext.getJupyterEditor() != null })

  override fun update(e: AnActionEvent) = createActionUpdater().update(this, e)
}
