// Stand-in for the host IDE's API of package com.intellij.jupyter.core.core.impl.file, written from this project's calls.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.vfs.VirtualFile

/** An .ipynb file (it is that file too) together with its notebook model, which the stand-in loads once per file. */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile) : VirtualFile(file.toNioPath()) {
  val originFile: VirtualFile get() = file

  val notebookOrNull: JupyterNotebook?
    get() = synchronized(models) { models.getOrPut(file) { runCatching { JupyterNotebook(file.toNioPath().toFile()) }.getOrNull() } }

  val notebook: JupyterNotebook get() = notebookOrNull ?: error("not a notebook: $file")

  override fun equals(other: Any?) = other is BackedNotebookVirtualFile && other.file == file
  override fun hashCode() = file.hashCode()

  companion object {
    private val models = mutableMapOf<VirtualFile, JupyterNotebook?>()

    @JvmStatic fun takeIfBacked(file: VirtualFile): BackedNotebookVirtualFile? =
      if (file is BackedNotebookVirtualFile) file else if (file.extension.equals("ipynb", ignoreCase = true)) BackedNotebookVirtualFile(file) else null

    @JvmStatic fun takeBackend(file: VirtualFile): BackedNotebookVirtualFile? = takeIfBacked(file)

    /** The notebooks read so far. */
    fun loadedNotebooks(): List<JupyterNotebook> = synchronized(models) { models.values.filterNotNull() }

    /** Forgets the loaded models (a new start of the stand-in IDE reads the files again). */
    fun forgetModels() = synchronized(models) { models.clear() }
  }
}
