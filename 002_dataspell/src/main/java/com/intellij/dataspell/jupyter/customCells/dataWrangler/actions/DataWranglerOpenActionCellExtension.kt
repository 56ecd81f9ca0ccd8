/*
 * Handles a request to open Data Wrangler from a Jupyter notebook when the selected cell is a Data
 * Wrangler custom cell, opening it through the edit action and reporting whether it did so.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.actions

import com.intellij.dataWrangler.jupyterPython.actions.DataWranglerOpenActionExtension
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys

class DataWranglerOpenActionCellExtension : DataWranglerOpenActionExtension {
  override suspend fun open(dataContext: DataContext): Boolean {
    val project = dataContext.getData(PlatformDataKeys.PROJECT) ?: return false
    val selectedCell = dataContext.getSelectedJupyterCell()

    // A missing selection also fails this safe-call comparison, so the method returns false
    // without opening anything.
    if (selectedCell?.cellType != JupyterCustomCellTypes.DATA_WRANGLER) return false

    JupyterDataWranglerEditAction.openFromDataWranglerCell(project, dataContext)

    return true
  }
}
