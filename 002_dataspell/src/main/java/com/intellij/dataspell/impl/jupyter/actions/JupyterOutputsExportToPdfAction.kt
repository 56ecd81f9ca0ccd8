/*
 * Exports only the notebook's cell outputs to PDF through the shared base.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterOutputsExportToPdfAction : JupyterExportToPdfActionBase(ConversionMode.OnlyOutputs)
