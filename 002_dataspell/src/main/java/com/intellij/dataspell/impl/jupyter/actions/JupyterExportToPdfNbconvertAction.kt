/*
 * Exports notebooks to PDF through nbconvert's webpdf format. Subclasses choose a conversion mode
 * and may add extra nbconvert flags. Before converting, the export makes sure nbconvert and
 * Playwright are installed in the project's Python SDK, then runs the conversion with a
 * three-minute duration.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode
import com.intellij.jupyter.convert.NotebookExportToPdfActionBase
import com.intellij.jupyter.py.actions.convert.NbConverterUtils
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.getPythonSdk
import kotlin.time.Duration.Companion.minutes

private const val PDF_FORMAT = "webpdf"

sealed class JupyterExportToPdfNbConvertActionBase(conversionMode: ConversionMode, vararg args: String) : NotebookExportToPdfActionBase(conversionMode), DumbAware {
  /**
   * The shared flags come first and the subclass flags follow, so the outputs-and-markdown action
   * passes four flags in total.
   */
  private val nbconvertArgs: Array<String> = arrayOf(
    "--allow-chromium-download",
    "--TemplateExporter.exclude_output_prompt=True",
    "--TemplateExporter.exclude_input_prompt=True",
    *args
  )

  override fun isApplicableNotebook(file: VirtualFile): Boolean = true

  override suspend fun doExport(project: Project, virtualFile: VirtualFile) {
    // Without a Python SDK the export returns quietly and produces no file.
    val pythonSdk = project.getPythonSdk() ?: return
    // Both installs must finish before the conversion, because the webpdf format needs nbconvert
    // and Playwright.
    NbConverterUtils.ensureNbConvertInstalled(project, pythonSdk)
    NbConverterUtils.ensurePlaywrightInstalled(project, pythonSdk)
    NbConverterUtils.execNbConvertExportCode(project, virtualFile, PDF_FORMAT, 3.minutes, nbconvertArgs)
  }
}
