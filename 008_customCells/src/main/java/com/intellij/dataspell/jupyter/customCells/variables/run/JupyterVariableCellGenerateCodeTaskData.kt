/*
 * Carries the Python code generated for a variable cell; a null code makes the cell task abort.
 */
package com.intellij.dataspell.jupyter.customCells.variables.run

import com.intellij.openapi.util.Key

data class JupyterVariableCellGenerateCodeTaskData(
  val pythonCode: String? = null
) {
  companion object {
    internal val key = Key.create<JupyterVariableCellGenerateCodeTaskData>("com.intellij.dataspell.jupyter.customCells.run.key")
  }
}
