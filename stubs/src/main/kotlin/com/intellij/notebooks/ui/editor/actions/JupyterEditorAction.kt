// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.editor.actions, written from this project's calls.
package com.intellij.notebooks.ui.editor.actions

import com.intellij.openapi.actionSystem.AnAction

/** An action of the notebook editor. */
abstract class JupyterEditorAction : AnAction()
