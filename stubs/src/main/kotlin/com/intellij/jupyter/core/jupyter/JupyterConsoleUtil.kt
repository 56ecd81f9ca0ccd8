// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter, written from this project's calls.
package com.intellij.jupyter.core.jupyter

import com.intellij.openapi.editor.Editor

object JupyterConsoleUtil {
  /** The stand-in has no console views. */
  @JvmStatic fun isJupyterConsoleView(editor: Editor): Boolean = false
}
