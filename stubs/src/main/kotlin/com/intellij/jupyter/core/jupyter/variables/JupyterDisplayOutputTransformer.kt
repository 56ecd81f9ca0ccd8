// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.variables, written from this project's calls.
package com.intellij.jupyter.core.jupyter.variables

import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutput

object JupyterDisplayOutputTransformer {
  /** The text an output shows. */
  fun transformOutput(output: JupyterOutput): String? = output.textForCopy
}
