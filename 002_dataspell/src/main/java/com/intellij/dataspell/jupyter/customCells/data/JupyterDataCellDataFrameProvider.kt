/*
 * Supplies the data frame variable name for a data input cell so other code can address the cell's
 * loaded data. Cells of any other type yield null.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.dataspell.jupyter.customCells.JupyterCellDataFrameProvider
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterDataCellDataFrameProvider : JupyterCellDataFrameProvider {

  override fun getDataFrameVariableName(editor: Editor, ordinal: Int, cell: JupyterCell): String? {
    if (cell.cellType != JupyterCellType.DATA_INPUT) return null

    // Data input metadata is checked before table metadata, so a cell carrying both reports the
    // first name; the editor and ordinal are not used.
    cell.getDataInputMetadata()?.variableName?.let { return it }

    cell.getDataInputTableMetadata()?.variableName?.let { return it }

    return null
  }
}
