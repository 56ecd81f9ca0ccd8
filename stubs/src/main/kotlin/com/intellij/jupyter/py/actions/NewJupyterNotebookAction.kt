// Stand-in for the host IDE's API of package com.intellij.jupyter.py.actions, written from this project's calls.
package com.intellij.jupyter.py.actions

import com.intellij.psi.PsiDirectory

object NewJupyterNotebookAction {
  /** The template's properties of a new notebook: the kernel it runs on, the stand-in's python3. */
  @JvmStatic fun createTemplateValues(directory: PsiDirectory): Map<String, String> =
    mapOf("KERNEL_NAME" to "python3", "KERNEL_DISPLAY_NAME" to "Python 3")
}
