// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.operations, written from this project's calls.
package com.intellij.dataWrangler.operations

import com.intellij.dataWrangler.jupyterPython.operations.JupyterPyCommandBase

/** One step of a session: an operation name ("load", "drop", "rename", "sort", "fillna") and its parameters. */
class TransformationStep<P, R>(val operation: String, val parameters: Map<String, String>) {
  fun createCommand(): JupyterPyCommandBase = JupyterPyCommandBase(operation, parameters)
}
