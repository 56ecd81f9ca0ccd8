/*
 * A PDF export action passing arguments that exclude both input cells and markdown cells.
 */
package com.intellij.dataspell.impl.jupyter.actions

internal class JupyterOutputsExportToPdfAction : JupyterExportToPdfActionBase(
  "--TemplateExporter.exclude_input=True", "--TemplateExporter.exclude_markdown=True")
