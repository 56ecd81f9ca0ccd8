// Stand-in for the host IDE's API of package com.intellij.jupyter.py.psi, written from this project's calls.
package com.intellij.jupyter.py.psi

import com.intellij.lang.Language
import com.jetbrains.python.PythonLanguage

/** The language of Python notebooks. */
object JupyterPyDialect : Language("JupyterPython", PythonLanguage.getInstance())
