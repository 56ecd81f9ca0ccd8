/*
 * Exports markdown and outputs through nbconvert, adding exclude_input so the code cells' input is
 * left out.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterOutputsAndMarkdownExportToPdfNbConvertAction : JupyterExportToPdfNbConvertActionBase(ConversionMode.MarkdownAndOutputs, "--TemplateExporter.exclude_input=True")
