/*
 * Exports the notebook's markdown and outputs to PDF through the shared base.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterOutputsAndMarkdownExportToPdfAction : JupyterExportToPdfActionBase(ConversionMode.MarkdownAndOutputs)
