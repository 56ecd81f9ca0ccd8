/*
 * Groups a Jupyter cell, its Vega spec string, a variable name, optional table info and raw table
 * data, and a notebook interval pointer into one value, with a typed key for storing it.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.util.Key
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableRawData

data class VisualizationCellCollectTaskData(
  val cell: JupyterCell,
  val vegaSpec: String,
  val variableName: String,
  val tableInfo: DSDataFrameInfo?,
  val tableDataDeferred: DSTableRawData?,
  val pointer: NotebookIntervalPointer,
) {
  companion object {
    /**
     * Typed key for storing one of these values as user data; readers must use this same object,
     * and being internal it is visible only within this module.
     */
    internal val key = Key.create<VisualizationCellCollectTaskData>("com.intellij.dataWrangler.jupyter.visualization.cell.collect.task.data")
  }
}
