// Stand-in for the host IDE's API of package com.intellij.jupyter.convert, written from this project's calls.
package com.intellij.jupyter.convert

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** What a notebook export holds: the whole notebook, the outputs and markdown, or the outputs only. */
enum class ConversionMode { EntireNotebook, OutputsAndMarkdown, OnlyOutputs }

/** Renders the cells it is applicable to in the notebook's HTML export. */
interface JupyterNotebookCellHtmlRenderer {
  fun isApplicable(cell: JupyterCell): Boolean
  suspend fun renderCell(project: Project, notebook: JupyterNotebook, cell: JupyterCell, conversionMode: ConversionMode): String?

  companion object {
    val EP_NAME = ExtensionPointName<JupyterNotebookCellHtmlRenderer>("com.intellij.jupyter.notebookCellHtmlRenderer")
  }
}
