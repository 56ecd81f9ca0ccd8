// Stand-in for the host IDE's API of package com.intellij.notebooks.jupyter.core.jupyter, written from this project's calls.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

/** The file type of .ipynb notebooks. */
class JupyterFileType private constructor() : FileType {
  override fun getName() = "Jupyter"
  override fun getDisplayName() = "Jupyter Notebook"
  override fun getDescription() = "Jupyter notebook"
  override fun getDefaultExtension() = "ipynb"
  override fun getIcon(): Icon = JupyterCoreIcons.JupyterProject
  override fun isBinary() = false
  override fun isReadOnly() = false

  companion object {
    @JvmField val INSTANCE = JupyterFileType()
    val icon: Icon get() = INSTANCE.getIcon()
    val defaultExtension: String get() = INSTANCE.getDefaultExtension()
  }
}
