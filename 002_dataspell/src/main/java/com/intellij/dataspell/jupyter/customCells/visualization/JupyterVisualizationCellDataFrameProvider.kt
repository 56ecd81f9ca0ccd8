/*
 * Reports the data-frame variable name stored in a visualization cell's metadata; other cell
 * types, and visualization cells without metadata, give null, and editor and ordinal go unused.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.JupyterCellDataFrameProvider
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.editor.Editor

class JupyterVisualizationCellDataFrameProvider : JupyterCellDataFrameProvider {
  override fun getDataFrameVariableName(
    editor: Editor,
    ordinal: Int,
    cell: JupyterCell
  ): String? {
    if (cell.cellType == JupyterCustomCellTypes.VISUALIZATION) {
      return cell.getVisualizationMetadata()?.variableName
    }

    return null
  }
}
