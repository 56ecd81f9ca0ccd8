/*
 * Decides which display outputs belong to visualization cells and wraps them in data keys. Outputs
 * of any other cell type yield null.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.output

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.NotebookDisplayOutputDataKeyExtractor
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor

class VisualCellOutputDataExtractor : NotebookDisplayOutputDataKeyExtractor {

  override fun extractKey(
    editor: Editor,
    file: BackedNotebookVirtualFile?,
    data: DisplayDataContainer,
    executionCount: Int?,
    cellPointer: NotebookIntervalPointer,
    isLastForCell: Boolean
  ): NotebookOutputDataKey? {
    // A pointer that no longer resolves to an interval gives no key.
    val interval = cellPointer.get() ?: return null
    val cellType = JupyterCellLinesProvider.Util.getJupyterCellType(interval)
    if (cellType != JupyterCustomCellTypes.VISUALIZATION) {
      return null
    }

    // Create VisualCellOutputDataKey if the cell is a visualization cell
    val firstSupportedType = MimeType.getFirstAcceptableMimeTypeNotWidget(data.items.toList()) ?: return null
    val mimeType = firstSupportedType.mimeType
    val plot = data.getAsString(mimeType) ?: return null

    // The key keeps the chosen output text, the cell pointer and the execution count, which may be
    // null.
    return VisualCellOutputDataKey(plot, cellPointer, executionCount)
  }
}
