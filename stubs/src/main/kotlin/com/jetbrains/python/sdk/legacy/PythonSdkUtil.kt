// Stand-in for the host IDE's API of package com.jetbrains.python.sdk.legacy, written from this project's calls.
package com.jetbrains.python.sdk.legacy

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.psi.PsiFile

object PythonSdkUtil {
  /** Every file's interpreter is the machine's /usr/bin/python3, which the kernel stand-in runs. */
  @JvmStatic fun findPythonSdk(file: PsiFile?): Sdk? = Sdk(JupyterNotebookSession.PYTHON)
}
