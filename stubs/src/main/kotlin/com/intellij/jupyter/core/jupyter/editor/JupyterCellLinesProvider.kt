// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.editor, written from this project's calls.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

interface JupyterCellLinesProvider {
  object Util {
    /** The cell type of an interval, from its header word and the registered cell type providers. */
    fun getJupyterCellType(interval: NotebookCellLines.Interval): JupyterCellType =
      JupyterCellTypeProvider.providerByHeader(interval.header).jupyterCellType
  }
}
