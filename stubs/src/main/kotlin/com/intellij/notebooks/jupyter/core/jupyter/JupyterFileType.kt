// Stand-in for the host IDE's API of package com.intellij.notebooks.jupyter.core.jupyter, written from this project's calls.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

/** The file type of .ipynb notebooks. */
class JupyterFileType private constructor() : FileType {
  override val name = "Jupyter"
  override val defaultExtension = "ipynb"
  override val icon: Icon = JupyterCoreIcons.JupyterProject

  companion object {
    @JvmField val INSTANCE = JupyterFileType()
    val icon: Icon get() = INSTANCE.icon
  }
}
