/*
 * Turns a data input error text into Python code that raises an exception, only for the Python
 * notebook dialect.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.data.input.run.JupyterDataInputErrorMessageFactory
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.lang.Language

private class JupyterDataInputPythonErrorMessageFactory : JupyterDataInputErrorMessageFactory {

  override fun makeErrorMessage(text: String, language: Language): String? {
    // For any other language null is returned, so no message is made here.
    if (language != JupyterPyDialect) return null
    return JupyterCodeWrapper.raisePythonException(text)
  }
}
