// Stand-in for the host IDE's API of package com.jetbrains.python.sdk.legacy, written from this project's calls.
package com.jetbrains.python.sdk.legacy

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.psi.PsiFile

object PythonSdkUtil {
  /** Every SDK of the stand-in's table is a Python interpreter. */
  @JvmStatic fun isPythonSdk(sdk: Sdk): Boolean = sdk in ProjectJdkTable.getInstance().allJdks
  @JvmStatic fun getAllSdks(): List<Sdk> = ProjectJdkTable.getInstance().allJdks.filter { isPythonSdk(it) }

  /** A notebook's interpreter is the machine's /usr/bin/python3, which the kernel stand-in runs. */
  @JvmStatic fun findPythonSdk(file: PsiFile?): Sdk? = Sdk(JupyterNotebookSession.PYTHON)
}
