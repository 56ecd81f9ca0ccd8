/*
 * Exports the entire notebook to PDF through nbconvert, with no extra flags.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.jupyter.convert.ConversionMode

class JupyterFullExportToPdfNbConvertAction : JupyterExportToPdfNbConvertActionBase(ConversionMode.EntireNotebook)
