/*
 * Turns an error text into Python code that raises an exception carrying it, but only for the
 * Jupyter Python dialect. For any other language it returns null.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputErrorMessageFactory
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language

internal class JupyterDataInputPythonErrorMessageFactory : JupyterDataInputErrorMessageFactory {
  override fun makeErrorMessage(text: String, language: Language): String? {
    if (language != JupyterPyDialect) return null
    return JupyterCodeWrapper.raisePythonException(text)
  }
}
