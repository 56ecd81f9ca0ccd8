/*
 * A PDF export action whose base receives an argument that excludes notebook input cells.
 */
package com.intellij.dataspell.impl.jupyter.actions

internal class JupyterOutputsAndMarkdownExportToPdfAction : JupyterExportToPdfActionBase("--TemplateExporter.exclude_input=True")
