/*
 * Exports the entire notebook to PDF through the shared base action.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterFullExportToPdfAction : JupyterExportToPdfActionBase(ConversionMode.EntireNotebook)
