/*
 * Base for the PDF export actions; it accepts every notebook file, so subclasses choose only the
 * conversion mode.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode
import com.intellij.jupyter.convert.NotebookExportToPdfActionBase
import com.intellij.openapi.vfs.VirtualFile

sealed class JupyterExportToPdfActionBase(conversionMode: ConversionMode) : NotebookExportToPdfActionBase(conversionMode) {
  override fun isApplicableNotebook(file: VirtualFile): Boolean = true
}
