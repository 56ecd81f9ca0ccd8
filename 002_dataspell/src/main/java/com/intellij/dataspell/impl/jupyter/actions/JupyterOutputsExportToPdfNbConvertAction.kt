/*
 * Configures an nbconvert PDF export that keeps only cell outputs, excluding input and markdown
 * cells.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterOutputsExportToPdfNbConvertAction: JupyterExportToPdfNbConvertActionBase(ConversionMode.OnlyOutputs, arrayOf(
  "--TemplateExporter.exclude_input=True",
  "--TemplateExporter.exclude_markdown=True"), null)
