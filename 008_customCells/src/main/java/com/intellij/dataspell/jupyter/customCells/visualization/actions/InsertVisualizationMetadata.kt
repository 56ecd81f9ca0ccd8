/*
 * Looks up a data frame name for the given interval through the editor's
 * findDataFrameInPreviousCells and writes it into the cell's visualization metadata as
 * variableName.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.jupyter.customCells.findDataFrameInPreviousCells
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Stores the data frame found in the preceding cells as the variable name of the cell's visualization metadata.
 */
suspend fun insertVisualizationMetadata(editor: EditorImpl, interval: NotebookCellLines.Interval, cell: JupyterCell) {
  val dfName = editor.findDataFrameInPreviousCells(interval)
  // copy changes only variableName, so any spec already in the metadata, or the default value's
  // spec, is kept as it was.
  cell.setVisualizationMetadata(cell.getVisualizationMetadataOrDefault().copy(variableName = dfName))
}
