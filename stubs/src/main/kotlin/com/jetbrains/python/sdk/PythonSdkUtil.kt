// Stand-in for the host IDE's API of package com.jetbrains.python.sdk (PythonSdkUtil), written from this project's calls.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.psi.PsiFile

object PythonSdkUtil {
  /** A file's interpreter is the project's: the machine's /usr/bin/python3. */
  @JvmStatic fun findPythonSdk(file: PsiFile?): Sdk? = file?.project?.pythonSdk
}
