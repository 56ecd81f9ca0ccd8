// Stand-in for the host IDE's API of package com.intellij.notebooks.jupyter.core.jupyter, written from this project's calls.
package com.intellij.notebooks.jupyter.core.jupyter

object JupyterFileType {
  const val defaultExtension = "ipynb"
}
