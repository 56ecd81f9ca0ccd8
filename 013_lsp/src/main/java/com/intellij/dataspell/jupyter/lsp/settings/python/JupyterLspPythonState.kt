/*
 * Python language state, passing the fixed string "pylsp" to the base state constructor.
 */
package com.intellij.dataspell.jupyter.lsp.settings.python

import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspLanguageState

class JupyterLspPythonState : JupyterLspLanguageState("pylsp")
