/*
 * Carries optional generated Python code, and has an internal typed Key for storing and reading it
 * back through IntelliJ key-based data.
 */
package com.intellij.dataspell.jupyter.customCells.variable.utils

import com.intellij.openapi.util.Key

data class JupyterVariableCellGenerateCodeTaskData(val pythonCode: String? = null) {
  companion object {
    internal val key: Key<JupyterVariableCellGenerateCodeTaskData> = Key.create("com.intellij.dataspell.jupyter.customCells.run.key")
  }
}
