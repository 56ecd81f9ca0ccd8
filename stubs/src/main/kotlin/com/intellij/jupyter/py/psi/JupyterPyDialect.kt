// Stand-in for the host IDE's API of package com.intellij.jupyter.py.psi, written from this project's calls.
package com.intellij.jupyter.py.psi

import com.intellij.lang.Language

/** The language of Python notebooks. */
object JupyterPyDialect : Language("JupyterPython")
